/*
 * Builds the general-ledger entries for an international authorization whose conversion is in ARS.
 * After checking the context, it feeds the card account, the acquirer's transaction account, the
 * currency conversion and the context layer into the shared international entry creator. It then
 * flattens the result into a list: principal debit and credit, the two exchange legs, and tax
 * entries when present.
 */
package org.jpos.jcard.transactional.accountingentry;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.jpos.ee.AccountManager;
import org.jpos.ee.Acquirer;
import org.jpos.ee.BLException;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLException;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.conversion.CurrencyConversionData;
import org.jpos.jcard.transactional.accountingentry.ar.international.ARInternationalAccountingEntryCreatorBuilder;
import org.jpos.jcard.transactional.accountingentry.ar.international.creator.ARInternationalAccountingEntry;
import org.jpos.jcard.transactional.accountingentry.ar.international.creator.ARInternationalAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.ar.international.creator.ARInternationalAccountingEntryCreatorFactory;
import org.jpos.jcard.transactional.accountingentry.ar.international.tax.ARConversionFeeCreatorFactory;
import org.jpos.transaction.Context;

public final class ARIntAuthAccountingEntryCreator implements AccountingEntryCreator {

    private static final Currency ARS_CURRENCY = Currency.getInstance("ARS");
    private final ARInternationalAccountingEntryCreator entryCreator;

    public ARIntAuthAccountingEntryCreator(AccountManager accountManager) {
        // The entry creator is built once per instance, with a conversion-fee creator over the
        // same AccountManager, and is reused on each call.
        this.entryCreator = ARInternationalAccountingEntryCreatorFactory.getInstance(
                ARConversionFeeCreatorFactory.getInstance(accountManager),
                accountManager);
    }

    @Override
    public List<GLEntry> createAccountingEntries(final Context ctx) throws BLException, GLException {
        validate(ctx);
        final Acquirer acquirer = (Acquirer) ctx.get("ACQUIRER");
        // The card account (ACCOUNT) is the debit side and the acquirer's transaction account the
        // credit side; the layer is read from the context.
        final ARInternationalAccountingEntry accountingEntry = new ARInternationalAccountingEntryCreatorBuilder(entryCreator)
                .setCreditAccount(acquirer.getTransactionAccount())
                .setDebitAcct((FinalAccount) ctx.get("ACCOUNT"))
                .setConversion((CurrencyConversionData) ctx.get("CONVERSION"))
                .setLayer((Short) ctx.get("LAYER"))
                .create();
        final var entries = new ArrayList<GLEntry>();
        entries.add(accountingEntry.getDebitEntry().toGLEntryDebit());
        entries.add(accountingEntry.getCreditEntry().toGLEntryCredit());
        // The exchange legs go in opposite directions: international as a debit, local as a
        // credit.
        entries.add(accountingEntry.getExchangeEntryInternational().toGLEntryDebit());
        entries.add(accountingEntry.getExchangeEntryLocal().toGLEntryCredit());
        if(accountingEntry.hasTaxEntry()) {
            // Tax credit entries first, then reserved tax entry one as a credit and entry two as a
            // debit.
            entries.addAll(accountingEntry.getTaxEntry().toGLCreditTaxEntries());
            entries.add(accountingEntry.getTaxEntry().getReservedTaxesEntryOne().toGLEntryCredit());
            entries.add(accountingEntry.getTaxEntry().getReservedTaxesEntryTwo().toGLEntryDebit());
        }
        return entries;
    }

    private void validate(Context ctx) throws BLException {
        Assertion.assertNotNull(ctx.get("LAYER"), "sys.error.txn", "Layer cannot be null");
        Assertion.assertNotNull(ctx.get("ACCOUNT"), "sys.error.txn", "Account cannot be null");
        Assertion.assertNotNull(ctx.get("ACQUIRER"), "sys.error.txn", "Acquirer cannot be null");
        Assertion.assertNotNull(ctx.get("CONVERSION"), "sys.error.txn", "Conversion cannot be null");
        var conversion = (CurrencyConversionData) ctx.get("CONVERSION");
        // Rejects any conversion total whose currency is not the ARS Currency instance, before any
        // entry is built.
        if (conversion.getConversionTotalAmount().getCurrency() != ARS_CURRENCY)
            throw new BLException("sys.error.txn", "For AR international accounting entry conversion currency should be ARS");
    }
}
