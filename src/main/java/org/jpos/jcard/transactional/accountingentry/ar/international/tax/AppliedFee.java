/*
 * Immutable value for one charged tax. Equality, hash and toString cover all three fields, so two
 * fees on one account with the same amount but different tax names stay distinct, for example in a
 * set.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.tax;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.ee.MoneyAmount;
import org.jpos.gl.FinalAccount;

/**
 * A tax charged on a currency conversion: the account it is credited to, its amount and the tax name
 */
public final class AppliedFee {
    private final FinalAccount account;
    private final MoneyAmount moneyAmount;
    private final String taxName;

    /**
     * The constructor checks nothing, so any field may be null; Objects.equals and Objects.hash
     * accept nulls.
     */
    public AppliedFee(final FinalAccount account, final MoneyAmount moneyAmount, final String taxName) {
        this.account = account;
        this.moneyAmount = moneyAmount;
        this.taxName = taxName;
    }

    public FinalAccount getAccount() {
        return account;
    }

    public MoneyAmount getMoneyAmount() {
        return moneyAmount;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final AppliedFee that = (AppliedFee) o;
        return Objects.equals(account, that.account) && Objects.equals(moneyAmount, that.moneyAmount)
                && Objects.equals(taxName, that.taxName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(account, moneyAmount, taxName);
    }

    @Override
    public String toString() {
        // Uses the builder's default style and labels the money amount as "amount".
        return new ToStringBuilder(this).append("account", account).append("amount", moneyAmount)
                .append("taxName", taxName).toString();
    }
}
