/*
 * Fluent builder that collects an amount, the two accounts, optional fees and a layer, then hands
 * them as one input to an ARLocalAccountingEntryCreator. Setters may be called in any order,
 * except that setAmount must come before addFee because each fee takes the amount's currency.
 * Required values are not checked here; the input constructor rejects a null amount or account
 * when create runs.
 */
package org.jpos.jcard.transactional.accountingentry.ar.local;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jpos.ee.MoneyAmount;
import org.jpos.gl.FinalAccount;
import org.jpos.jcard.transactional.accountingentry.ar.local.creator.ARLocalAccountingEntry;
import org.jpos.jcard.transactional.accountingentry.ar.local.creator.ARLocalAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.ar.local.creator.ARLocalAccountingEntryInput;
import org.jpos.jcard.transactional.accountingentry.ar.local.creator.Fee;

public final class ARLocalAccountingEntryCreatorBuilder {

    private final ARLocalAccountingEntryCreator entryCreator;
    /**
     * Insertion-ordered; duplicates, as judged by Fee equality, are refused in addFee.
     */
    private final Set<Fee> fees;
    private MoneyAmount amount;
    private FinalAccount creditAccount;
    private FinalAccount debitAccount;
    /**
     * Stays 0 when setLayer is never called.
     */
    private short layer;

    public ARLocalAccountingEntryCreatorBuilder(final ARLocalAccountingEntryCreator entryCreator) {
        this.entryCreator = entryCreator;
        this.fees = new LinkedHashSet<>();
        this.layer = 0;
    }

    public ARLocalAccountingEntryCreatorBuilder setAmount(final MoneyAmount amount) {
        this.amount = amount;
        return this;
    }

    public ARLocalAccountingEntryCreatorBuilder setCreditAccount(final FinalAccount creditAccount) {
        this.creditAccount = creditAccount;
        return this;
    }

    public ARLocalAccountingEntryCreatorBuilder setDebitAccount(final FinalAccount debitAcct) {
        this.debitAccount = debitAcct;
        return this;
    }

    public ARLocalAccountingEntryCreatorBuilder addFee(final FinalAccount feeAccount, final BigDecimal feeAmount) {
        if (this.amount == null) {
            throw new IllegalArgumentException("Set amount before adding fees");
        }
        // Only the numeric fee is supplied: with an amount of 100 in some currency,
        // addFee(account, 5) records 5 in that same currency.
        final Fee fee = new Fee(feeAccount, MoneyAmount.of(this.amount.getCurrency(), feeAmount));
        if (!this.fees.add(fee)) {
            throw new IllegalArgumentException("Fee was not charged, was already saved");
        }
        return this;
    }

    public ARLocalAccountingEntryCreatorBuilder setLayer(final short layer) {
        this.layer = layer;
        return this;
    }

    public ARLocalAccountingEntry create() {
        // The builder's own fee set is passed into the input rather than a copy, so fees added
        // after create also show up in that input.
        final ARLocalAccountingEntryInput input = new ARLocalAccountingEntryInput(
                this.amount,
                this.creditAccount,
                this.debitAccount,
                this.fees,
                this.layer);

        return entryCreator.create(input);
    }
}
