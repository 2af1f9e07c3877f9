/*
 * Carries what the local entry creator needs: an amount, a credit account, a debit account,
 * optional fees and a layer. The constructor checks the amount and both accounts for null and
 * throws IllegalArgumentException naming the missing one; fees and layer are stored unchecked. All
 * fields are final, but the fee set is held by reference, so whoever built it can still change its
 * contents.
 */
package org.jpos.jcard.transactional.accountingentry.ar.local.creator;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.ee.MoneyAmount;
import org.jpos.gl.FinalAccount;
import org.jpos.jcard.Assertion;

public final class ARLocalAccountingEntryInput {

    private final MoneyAmount amount;
    private final FinalAccount creditAccount;
    private final FinalAccount debitAcct;
    /**
     * May be null, empty or filled; use hasFees to tell these apart, since getFees can return
     * null.
     */
    private final Set<Fee> fees;
    private final short layer;

    public ARLocalAccountingEntryInput(final MoneyAmount amount,
            final FinalAccount creditAccount,
            final FinalAccount debitAcct,
            final Set<Fee> fees,
            final short layer) {
        // The checks run in this order, so if everything is null the message names the amount.
        Assertion.assertNotNull(amount, () -> new IllegalArgumentException("Invalid amount null"));
        Assertion.assertNotNull(creditAccount, () -> new IllegalArgumentException("Invalid credit account null"));
        Assertion.assertNotNull(debitAcct, () -> new IllegalArgumentException("Invalid debit account null"));
        this.amount = amount;
        this.creditAccount = creditAccount;
        this.debitAcct = debitAcct;
        this.fees = fees;
        this.layer = layer;
    }

    public MoneyAmount getAmount() {
        return amount;
    }

    public FinalAccount getCreditAccount() {
        return creditAccount;
    }

    public FinalAccount getDebitAcct() {
        return debitAcct;
    }

    /**
     * False for both null and empty, which lets the creator skip fee handling entirely.
     */
    public boolean hasFees() {
        return !CollectionUtils.isEmpty(fees);
    }

    public Set<Fee> getFees() {
        return fees;
    }

    public short getLayer() {
        return layer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ARLocalAccountingEntryInput that = (ARLocalAccountingEntryInput) o;
        // Layer is compared first as a primitive; the other fields use null-safe equality.
        return layer == that.layer &&
                Objects.equals(amount, that.amount) &&
                Objects.equals(creditAccount, that.creditAccount) &&
                Objects.equals(debitAcct, that.debitAcct) &&
                Objects.equals(fees, that.fees);
    }

    @Override
    public int hashCode() {
        return Objects.hash(amount, creditAccount, debitAcct, fees, layer);
    }

    @Override
    public String toString() {
        // Fees are logged only as a count.
        return new ToStringBuilder(this)
                .append("creditAccount", creditAccount)
                .append("debitAcct", debitAcct)
                .append("amount", amount)
                .append("fees", fees == null ? 0 : fees.size())
                .append("layer", layer)
                .toString();
    }
}
