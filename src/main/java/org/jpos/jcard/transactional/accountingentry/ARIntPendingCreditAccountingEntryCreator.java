/*
 * Builds the general-ledger entries for a pending credit on an international transaction whose
 * conversion is in ARS. It feeds the same international entry creator with the same accounts and
 * conversion as the authorization creator, but on a fixed layer. Every leg is posted on the
 * opposite side: the card account leg becomes a credit, the acquirer leg a debit, and the exchange
 * and tax legs flip likewise.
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

public class ARIntPendingCreditAccountingEntryCreator implements AccountingEntryCreator {

    private static final Currency ARS_CURRENCY = Currency.getInstance("ARS");
    private final ARInternationalAccountingEntryCreator entryCreator;
    /**
     * Layer given to the built entry; the context LAYER is never read, which is why validate does
     * not require it.
     */
    private final short layerOffset;

    public ARIntPendingCreditAccountingEntryCreator(AccountManager accountManager) {
        // Defaults the layer to 6000.
        this(accountManager, (short) 6000);
    }

    public ARIntPendingCreditAccountingEntryCreator(AccountManager accountManager, short layerOffset) {
        this.entryCreator = ARInternationalAccountingEntryCreatorFactory.getInstance(
                ARConversionFeeCreatorFactory.getInstance(accountManager),
                accountManager);
        this.layerOffset = layerOffset;
    }

    @Override
    public List<GLEntry> createAccountingEntries(final Context ctx) throws BLException, GLException {
        validate(ctx);
        final Acquirer acquirer = (Acquirer) ctx.get("ACQUIRER");
        final FinalAccount bankAcct = acquirer.getTransactionAccount();
        final ARInternationalAccountingEntry accountingEntry = new ARInternationalAccountingEntryCreatorBuilder(entryCreator)
                .setCreditAccount(bankAcct)
                .setDebitAcct((FinalAccount) ctx.get("ACCOUNT"))
                .setConversion((CurrencyConversionData) ctx.get("CONVERSION"))
                .setLayer(layerOffset)
                .create();
        final var entries = new ArrayList<GLEntry>();
        // Reversed from the authorization: getDebitEntry, the card account leg, goes in as a GL
        // credit, and getCreditEntry, the acquirer leg, goes in as a GL debit.
        entries.add(accountingEntry.getDebitEntry().toGLEntryCredit());
        entries.add(accountingEntry.getCreditEntry().toGLEntryDebit());
        // Exchange legs flip too: international credited, local debited.
        entries.add(accountingEntry.getExchangeEntryInternational().toGLEntryCredit());
        entries.add(accountingEntry.getExchangeEntryLocal().toGLEntryDebit());
        if(accountingEntry.hasTaxEntry()) {
            // The tax side is reversed as well: the debit form of the tax entries, reserved entry
            // one debited and entry two credited.
            entries.addAll(accountingEntry.getTaxEntry().toGLDebitTaxEntries());
            entries.add(accountingEntry.getTaxEntry().getReservedTaxesEntryOne().toGLEntryDebit());
            entries.add(accountingEntry.getTaxEntry().getReservedTaxesEntryTwo().toGLEntryCredit());
        }
        return entries;
    }

    private void validate(Context ctx) throws BLException {
        // Keys are checked in order ACQUIRER, ACCOUNT, CONVERSION, so the first missing one
        // decides the error message.
        Assertion.assertNotNull(ctx.get("ACQUIRER"), "sys.error.txn", "Acquirer cannot be null");
        Assertion.assertNotNull(ctx.get("ACCOUNT"), "sys.error.txn", "Account cannot be null");
        Assertion.assertNotNull(ctx.get("CONVERSION"), "sys.error.txn", "Conversion cannot be null");
        var conversion = (CurrencyConversionData) ctx.get("CONVERSION");
        // Only an ARS conversion total passes; anything else throws BLException before the creator
        // runs.
        if (conversion.getConversionTotalAmount().getCurrency() != ARS_CURRENCY)
            throw new BLException("sys.error.txn", "For AR international accounting entry conversion currency should be ARS");
    }
}
