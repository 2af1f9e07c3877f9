/*
 * Collects credit account, debit account, conversion data and layer through chained setters. On
 * each create() call it wraps them in an input object and passes that to the injected entry
 * creator. Values stay set after create(), so a later call reuses every field that was not
 * overwritten. Nothing is checked here, so fields that were never set go through as null.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international;

import org.jpos.gl.FinalAccount;
import org.jpos.jcard.conversion.CurrencyConversionData;
import org.jpos.jcard.transactional.accountingentry.ar.international.creator.ARInternationalAccountingEntry;
import org.jpos.jcard.transactional.accountingentry.ar.international.creator.ARInternationalAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.ar.international.creator.ARInternationalAccountingEntryInput;

/**
 * This class holds mutable state and is NOT safe to use in multithreaded contexts.
 * The internal builder state is shared across multiple invocations of the
 * {@link #create()} method.
 */
public final class ARInternationalAccountingEntryCreatorBuilder {
    private final ARInternationalAccountingEntryCreator entryCreator;
    private FinalAccount                                creditAccount;
    private FinalAccount                                debitAcct;
    private CurrencyConversionData                      conversion;
    private short                                       layer;

    public
    ARInternationalAccountingEntryCreatorBuilder(final ARInternationalAccountingEntryCreator entryCreator) {
        this.entryCreator = entryCreator;
        // Layer defaults to 0 when setLayer is never called.
        this.layer        = 0;
    }

    public
    ARInternationalAccountingEntryCreatorBuilder setCreditAccount(final FinalAccount creditAccount) {
        this.creditAccount = creditAccount;
        return this;
    }

    public
    ARInternationalAccountingEntryCreatorBuilder setDebitAcct(final FinalAccount debitAcct) {
        this.debitAcct = debitAcct;
        return this;
    }

    public
    ARInternationalAccountingEntryCreatorBuilder setConversion(final CurrencyConversionData conversion) {
        this.conversion = conversion;
        return this;
    }

    public
    ARInternationalAccountingEntryCreatorBuilder setLayer(final short layer) {
        this.layer = layer;
        return this;
    }

    /**
     * Builds a new input object from the current field values on each call, so changing a setter
     * after create() does not alter an entry already returned.
     */
    public
    ARInternationalAccountingEntry create() {
        final ARInternationalAccountingEntryInput input =
            new ARInternationalAccountingEntryInput(
                this.creditAccount,
                this.debitAcct,
                this.conversion,
                this.layer);
        return entryCreator.create(input);
    }
}
