/*
 * Builds the two general-ledger entries for a local pending credit. It uses the same local entry
 * as an authorization but with no fees, on a fixed layer, and posts it reversed, so the card
 * account is credited and the acquirer's transaction account debited.
 */
package org.jpos.jcard.transactional.accountingentry;

import java.util.List;

import org.jpos.ee.Acquirer;
import org.jpos.ee.BLException;
import org.jpos.ee.MoneyAmount;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLEntry;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.transactional.accountingentry.ar.local.ARLocalAccountingEntryCreatorBuilder;
import org.jpos.jcard.transactional.accountingentry.ar.local.creator.ARLocalAccountingEntry;
import org.jpos.jcard.transactional.accountingentry.ar.local.creator.ARLocalAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.ar.local.creator.ARLocalAccountingEntryCreatorFactory;
import org.jpos.transaction.Context;

public class ARLocalPendingCreditAccountingEntryCreator implements AccountingEntryCreator {

    private final ARLocalAccountingEntryCreator entryCreator;
    /**
     * Layer for the built entry, 6000 by default; the context LAYER is not read, so validate does
     * not check it.
     */
    private final short layerOffset;

    public ARLocalPendingCreditAccountingEntryCreator() {
        this((short) 6000);
    }

    public ARLocalPendingCreditAccountingEntryCreator(short layerOffset) {
        this.entryCreator = ARLocalAccountingEntryCreatorFactory.getInstance();
        this.layerOffset = layerOffset;
    }

    @Override
    public List<GLEntry> createAccountingEntries(final Context ctx) throws BLException {
        validate(ctx);
        final Acquirer acquirer = (Acquirer) ctx.get("ACQUIRER");
        // Fee keys in the context are ignored here.
        final ARLocalAccountingEntry accountingEntry = new ARLocalAccountingEntryCreatorBuilder(entryCreator)
                .setAmount((MoneyAmount) ctx.get("AMOUNT_ACCOUNTING_ENTRY"))
                .setCreditAccount(acquirer.getTransactionAccount())
                .setDebitAccount((FinalAccount) ctx.get("ACCOUNT"))
                .setLayer(layerOffset)
                .create();

        // List.of returns an unmodifiable list, so callers cannot append to it as they can to the
        // ArrayList the auth creators return, and it throws NullPointerException if either entry
        // is null.
        return List.of(accountingEntry.getDebitEntry().toGLEntryCredit(),
                       accountingEntry.getCreditEntry().toGLEntryDebit());
    }

    private void validate(Context ctx) throws BLException {
        Assertion.assertNotNull(ctx.get("AMOUNT_ACCOUNTING_ENTRY"), "sys.error.txn", "Amount accounting entry cannot be null");
        Assertion.assertNotNull(ctx.get("ACQUIRER"), "sys.error.txn", "Acquirer cannot be null");
        Assertion.assertNotNull(ctx.get("ACCOUNT"), "sys.error.txn", "Account cannot be null");
    }
}
