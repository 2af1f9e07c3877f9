/*
 * JPA entity recording one state change of a card in table card_state_transition: the card, a
 * token, when the change happened, the new state, an optional reason and the card type. It is
 * filled only through the full constructor and exposes only getters, so a row's values are not
 * changed through this class.
 */
package org.jpos.ee;

import java.time.LocalDateTime;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Access(value = AccessType.FIELD)
@Table(name = "card_state_transition")
public class CardStateTransition implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    @Column(nullable = false)
    private Long id;

    /**
     * Loaded lazily, so reading the card after its session has closed may throw Hibernate's lazy
     * initialization exception.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="cardid")
    private Card card;

    @Column(nullable = false)
    private String token;

    @Column(nullable = false, name = "updated_at")
    private LocalDateTime updatedAt;

    /**
     * Kept as free text of at most 20 characters; the column does not tie it to CardState.
     */
    @Column(nullable = false, length = 20)
    private String state;

    @Column
    private String reason;

    @Column(nullable = false, name = "type")
    private String cardType;

    /**
     * No-argument constructor that JPA uses to build instances when loading rows.
     */
    public CardStateTransition() {}

    public CardStateTransition(Card card, String token, LocalDateTime updatedAt, String state, String reason, CardType cardType) {
        this.card = card;
        this.token = token;
        this.updatedAt = updatedAt;
        this.state = state;
        this.reason = reason;
        // Stores the enum name, VIRTUAL or PHYSICAL, in the type column; a null cardType throws
        // NullPointerException here.
        this.cardType = cardType.name();
    }

    public Long getId() {
        return id;
    }

    public Card getCard() {
        return card;
    }

    public String getToken() {
        return token;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public String getState() {
        return state;
    }

    public String getReason() {
        return reason;
    }

    public String getCardType() {
        return cardType;
    }
}
