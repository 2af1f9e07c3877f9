/*
 * Immutable value pairing a ledger final account with a money amount. Equality, hash code and
 * string form are all built from the same two fields, so two fees holding equal parts are
 * interchangeable as map keys or set members.
 */
package org.jpos.jcard.transactional.accountingentry.ar.local.creator;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.ee.MoneyAmount;
import org.jpos.gl.FinalAccount;

/**
 * A fee of a local transaction: the account it is credited to and its amount
 */
public final class Fee {
    private final FinalAccount account;
    private final MoneyAmount amount;

    /**
     * Neither argument is checked, so a fee may hold a null account or a null amount.
     */
    public Fee(final FinalAccount account, final MoneyAmount amount) {
        this.account = account;
        this.amount = amount;
    }

    public FinalAccount getAccount() {
        return account;
    }

    public MoneyAmount getAmount() {
        return amount;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Fee fee = (Fee) o;
        // Objects.equals accepts null on either side, so two fees with null accounts and equal
        // amounts compare equal.
        return Objects.equals(account, fee.account) && Objects.equals(amount, fee.amount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(account, amount);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("account", account).append("amount", amount).toString();
    }
}
