/*
 * Holds an identity document of a card holder: id, owner, active flag, type, number and issuing
 * country. It is built from JSON, from a copy bound to another holder, or field by field, and
 * every setter returns the object so calls can be chained. The methods equals and hashCode are
 * final and cover all six fields, so two instances match only when owner and id match too.
 */
package org.jpos.ee;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

public class CardHolderIdentification implements Cloneable, Serializable {

    private Long id;

    private CardHolder cardHolder;

    private boolean active;

    private String type;

    private String number;

    private String country;
    
    /**
     * Unlike the address class, JSON here can carry the id and the owner, the latter under the
     * lowercase key cardholder.
     */
    @JsonCreator
    public CardHolderIdentification(@JsonProperty("id") Long id,
                                    @JsonProperty("cardholder") CardHolder cardHolder,
                                    @JsonProperty("active") boolean active,
                                    @JsonProperty("type") String type,
                                    @JsonProperty("number") String number,
                                    @JsonProperty("country") String country) {

        super();
        this.id = id;
        this.cardHolder = cardHolder;
        this.active = active;
        this.type = type;
        this.number = number;
        this.country = country;

    }

    public CardHolderIdentification() { }

    /**
     * Keeps the source id and values but links the copy to the given holder.
     */
    public CardHolderIdentification(CardHolderIdentification cardHolderIdentification, CardHolder cardHolder) {

        this.id = cardHolderIdentification.getId();
        this.cardHolder = cardHolder;
        this.active = cardHolderIdentification.isActive();
        this.type = cardHolderIdentification.getType();
        this.number = cardHolderIdentification.getNumber();
        this.country = cardHolderIdentification.getCountry();

    }

    /**
     * Leaves cardHolder null; set it with setCardHolder before the record is treated as owned.
     */
    public CardHolderIdentification(    Long id,
                                        boolean active,
                                        String type,
                                        String number,
                                        String country){

        super();
        this.id = id;
        this.active = active;
        this.type = type;
        this.number = number;
        this.country = country;


    }

    public Long getId() {
        return id;
    }
    /**
     * Setters return this, so new CardHolderIdentification().setType(t).setNumber(n) builds a
     * record in one expression.
     */
    public CardHolderIdentification setId(Long id) {

        this.id = id;
        return this;

    }

    public CardHolder getCardHolder() {
        return cardHolder;
    }
    public CardHolderIdentification setCardHolder(CardHolder cardHolder) {

        this.cardHolder = cardHolder;
        return this;

    }

    public boolean isActive() {
        return active;
    }
    public CardHolderIdentification setActive(boolean active) {

        this.active = active;
        return this;

    }

    public String getType() {
        return type;
    }
    public CardHolderIdentification setType(String type) {

        this.type = type;
        return this;

    }

    public String getNumber() {
        return number;
    }
    public CardHolderIdentification setNumber(String number) {

        this.number = number;
        return this;

    }

    public String getCountry() {
        return country;
    }
    public CardHolderIdentification setCountry(String country) {

        this.country = country;
        return this;

    }

    /**
     * Final, so subclasses cannot change the rule that all six fields must match; a null id equals
     * only another null id.
     */
    @Override
    public final boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof CardHolderIdentification)) return false;
        CardHolderIdentification that = (CardHolderIdentification) o;
        return isActive() == that.isActive() &&
                Objects.equals(getId(), that.getId()) &&
                Objects.equals(getCardHolder(), that.getCardHolder()) &&
                Objects.equals(getType(), that.getType()) &&
                Objects.equals(getNumber(), that.getNumber()) &&
                Objects.equals(getCountry(), that.getCountry());

    }

    /**
     * Includes id and owner, so calling setId or setCardHolder on an instance already in a HashSet
     * changes its hash and the set will no longer find it.
     */
    @Override
    public final int hashCode() {

        return Objects.hash(getId(), getCardHolder(), isActive(), getType(), getNumber(), getCountry());

    }

    @Override
    public String toString() {
        return "CardHolderIdentification{" +
                "id=" + id +
                ", cardHolder=" + cardHolder +
                ", active=" + active +
                ", type='" + type + '\'' +
                ", number='" + number + '\'' +
                ", country='" + country + '\'' +
                '}';
    }

}
