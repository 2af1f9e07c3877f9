/*
 * Turns one currency conversion into accounting entries. It makes a credit in the amount to
 * convert, a debit in the conversion base amount, and a pair on the exchange account with one
 * entry in each of those amounts. The fee creator decides from the conversion data whether fees
 * apply; if they do, the debit grows by the fee total, and fee entries plus two reserved-tax
 * entries are added. The exchange and reserved-tax accounts are looked up once in the constructor
 * and shared by every create() call, while each call gets its own inner worker that holds that
 * call's fees.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.creator;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jpos.ee.AccountManager;
import org.jpos.ee.MoneyAmount;
import org.jpos.gl.FinalAccount;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.transactional.accountingentry.ar.Entry;
import org.jpos.jcard.transactional.accountingentry.ar.international.tax.ARConversionFeeCreator;
import org.jpos.jcard.transactional.accountingentry.ar.international.tax.AppliedFees;

final
class ARIntAccountingEntryCreator
implements ARInternationalAccountingEntryCreator {
    private final ARConversionFeeCreator feeCreator;
    private final AccountManager         accountManager;
    private final FinalAccount           exchangeAcct;
    private final FinalAccount           reservedTaxesAcct;

    public
    ARIntAccountingEntryCreator(final ARConversionFeeCreator feeCreator,
                                final AccountManager accountManager)
    {
        this.feeCreator = feeCreator;
        this.accountManager = accountManager;
        // Both lookups run during construction, so a missing configuration key makes the
        // constructor throw ARIntAccountingEntryCreatorException before any entry is built.
        this.exchangeAcct = findExchangeRateConversionAcct();
        this.reservedTaxesAcct = findReservedTaxesAcct();
    }

    @Override
    public
    ARInternationalAccountingEntry create(final ARInternationalAccountingEntryInput input) {
        // A new worker per call keeps the fees of one conversion out of this shared instance.
        return new AccountingEntryCreator(input).create();
    }

    private final
    class AccountingEntryCreator {
        private final ARInternationalAccountingEntryInput input;
        /**
         * Set by createAppliedFees() and read by both entry-building paths, so create() must fill
         * it before choosing a path.
         */
        private       AppliedFees                         appliedFees;

        public
        AccountingEntryCreator(final ARInternationalAccountingEntryInput input) {
            Assertion.assertNotNull(input, () ->
                new IllegalArgumentException("Invalid input null"));

            this.input = input;
        }

        public
        ARInternationalAccountingEntry create() {
            createAppliedFees();
            // With no fees the result is built without a tax part, so getTaxEntry() on it returns
            // null.
            if(!appliedFees.hasFees())
                return createAccountingEntryWithNoTaxes();

            return createAccountingEntryWithTaxes();
        }

        private
        ARInternationalAccountingEntry createAccountingEntryWithNoTaxes() {
            final MoneyAmount internationalAmount = this.input.getConversion().getAmountToConvert();
            final MoneyAmount localAmountNoTaxes = this.input.getConversion().getConversionBaseAmount();

            // The credit entry and the international exchange entry use the amount to convert, and
            // the debit entry and the local exchange entry use the conversion base amount. All
            // four use the input layer.
            final Entry creditEntry = Entry.of(this.input.getCreditAccount(), internationalAmount, this.input.getLayer());
            final Entry debitEntry = Entry.of(this.input.getDebitAcct(), localAmountNoTaxes, this.input.getLayer());
            final Entry exchangeEntryInternational = Entry.of(exchangeAcct, internationalAmount, this.input.getLayer());
            final Entry exchangeEntryLocal = Entry.of(exchangeAcct, localAmountNoTaxes, this.input.getLayer());

            return ARInternationalAccountingEntry.noTaxEntries(
                creditEntry,
                debitEntry,
                exchangeEntryInternational,
                exchangeEntryLocal);
        }

        private
        ARInternationalAccountingEntry createAccountingEntryWithTaxes() {
            final MoneyAmount internationalAmount = this.input.getConversion().getAmountToConvert();
            final MoneyAmount localAmountNoTaxes = this.input.getConversion().getConversionBaseAmount();
            final MoneyAmount totalFees = this.appliedFees.totalFees();
            // the debit side carries the converted amount plus all applied fees
            final MoneyAmount localAmountWithFees = localAmountNoTaxes.add(totalFees);

            final Entry creditEntry = Entry.of(this.input.getCreditAccount(), internationalAmount, this.input.getLayer());
            // With a base amount of 100.00 and fees of 3.00 and 2.00, the debit is 105.00 while
            // the local exchange entry stays at 100.00; the 5.00 difference appears in the fee and
            // reserved-tax entries.
            final Entry debitEntry = Entry.of(this.input.getDebitAcct(), localAmountWithFees, this.input.getLayer());
            final Entry exchangeEntryInternational = Entry.of(exchangeAcct, internationalAmount, this.input.getLayer());
            final Entry exchangeEntryLocal = Entry.of(exchangeAcct, localAmountNoTaxes, this.input.getLayer());

            // Fee entries are always built at layer 0, whatever the input layer is.
            final Set<Entry> feesEntries = createFeeEntries();

            // Both reserved-tax entries carry the fee total on the same account and differ only in
            // layer: the first uses the input layer and the second uses layer 0. When the input
            // layer is 0 the two are equal values, but they are kept as separate fields.
            final Entry reservedTaxesEntryOne = Entry.of(reservedTaxesAcct, totalFees, this.input.getLayer());
            final Entry reservedTaxesEntryTwo = Entry.of(reservedTaxesAcct, totalFees, (short)0);

            return ARInternationalAccountingEntry.withTaxEntries(
                creditEntry,
                debitEntry,
                exchangeEntryInternational,
                exchangeEntryLocal,
                feesEntries,
                reservedTaxesEntryOne,
                reservedTaxesEntryTwo);
        }

        private
        void createAppliedFees() {
            this.appliedFees =
                feeCreator.createAppliedFees(this.input.getConversion());
        }

        private
        Set<Entry> createFeeEntries() {
            // LinkedHashSet keeps the order in which the fees were produced. Two fees with the
            // same account and amount become a single Entry, because all of them share layer 0, so
            // the set can hold fewer entries than fees() returned.
            return this.appliedFees.fees().stream()
                .map(fee ->
                    Entry.of(fee.getAccount(), fee.getMoneyAmount(), (short)0))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }

    private
    FinalAccount findExchangeRateConversionAcct() {
        try {
            return accountManager.findFinalAcctBySysConfigKey("GL_EXCHANGE_RATE_CONVERSION_ACCT");
        }
        catch (final Exception ex) {
            // Any exception from the lookup, checked or unchecked, is rewrapped with its message
            // and cause, so callers only see the unchecked creator exception.
            throw new ARIntAccountingEntryCreatorException(ex.getMessage(), ex);
        }
    }

    private
    FinalAccount findReservedTaxesAcct() {
        try {
            return accountManager.findFinalAcctBySysConfigKey("GL_RESERVED_TAXES_ACCT");
        }
        catch (final Exception ex) {
            throw new ARIntAccountingEntryCreatorException(ex.getMessage(), ex);
        }
    }
}
