/*
 * Value object whose final fields tie a card to one currency and a final ledger account; equality
 * and hashing use all three.
 */
package org.jpos.ee;

import java.util.Currency;
import java.util.Objects;

import org.jpos.gl.FinalAccount;

public final class CardAccount {

    private final Card card;

    private final Currency currency;

    private final FinalAccount account;

    public CardAccount(Card card, Currency currency, FinalAccount account) {
        this.card = card;
        this.currency = currency;
        this.account = account;
    }

    public Card getCard() {
        return card;
    }

    public Currency getCurrency() {
        return currency;
    }

    public FinalAccount getAccount() {
        return account;
    }

    @Override
    public String toString() {
        return "CardAccount{" +
                "card=" + card +
                ", currency=" + currency +
                ", account=" + account +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CardAccount that = (CardAccount) o;
        // Calls equals on this object's own fields, so card, currency and account must be non-null
        // here; cards match by id alone, as Card.equals defines.
        return card.equals(that.card) &&
                currency.equals(that.currency) &&
                account.equals(that.account);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts nulls and combines the same three fields that equals compares,
        // keeping the two consistent.
        return Objects.hash(card, currency, account);
    }
}
