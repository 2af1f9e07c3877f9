/*
 * Builds the general-ledger entries for a local authorization. The card account is debited the
 * context amount and the acquirer's transaction account credited. Issuer and acquirer fees are
 * added as credit entries to their own fee accounts. A fee is added only when its amount is
 * positive, and only then is the matching fee account required.
 */
package org.jpos.jcard.transactional.accountingentry;

import java.math.BigDecimal;
import java.util.ArrayList;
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

public final class ARLocalAuthAccountingEntryCreator implements AccountingEntryCreator {

    private final ARLocalAccountingEntryCreator entryCreator;

    public ARLocalAuthAccountingEntryCreator() {
        // Needs no AccountManager, unlike the international creators.
        this.entryCreator = ARLocalAccountingEntryCreatorFactory.getInstance();
    }

    @Override
    public List<GLEntry> createAccountingEntries(final Context ctx) throws BLException {
        validate(ctx);
        final Acquirer acquirer = (Acquirer) ctx.get("ACQUIRER");
        final ARLocalAccountingEntryCreatorBuilder builder = new ARLocalAccountingEntryCreatorBuilder(entryCreator)
                .setAmount((MoneyAmount) ctx.get("AMOUNT_ACCOUNTING_ENTRY"))
                .setCreditAccount(acquirer.getTransactionAccount())
                .setDebitAccount((FinalAccount) ctx.get("ACCOUNT"))
                .setLayer((Short) ctx.get("LAYER"));

        // Example: ISSUER_FEE 1.50 is positive, so ISSUER_FEE_ACCOUNT must be present or
        // BLException is thrown; with ISSUER_FEE 0.00 or absent the fee is skipped and the account
        // is never checked.
        if(isThereIssuerFee(ctx)) {
            Assertion.assertNotNull(ctx.get("ISSUER_FEE_ACCOUNT"), "sys.error.txn", "Invalid issuer fee account null");
            builder.addFee((FinalAccount) ctx.get("ISSUER_FEE_ACCOUNT"),
                           (BigDecimal) ctx.get("ISSUER_FEE"));
        }

        if(isThereAcquirerFee(ctx)) {
            Assertion.assertNotNull(ctx.get("ACQUIRER_FEE_ACCOUNT"), "sys.error.txn", "Invalid acquirer fee account null");
            builder.addFee((FinalAccount) ctx.get("ACQUIRER_FEE_ACCOUNT"),
                           (BigDecimal) ctx.get("ACQUIRER_FEE"));
        }

        final ARLocalAccountingEntry accountingEntry = builder.create();
        final var entries = new ArrayList<GLEntry>();
        entries.add(accountingEntry.getDebitEntry().toGLEntryDebit());
        entries.add(accountingEntry.getCreditEntry().toGLEntryCredit());
        // Fee credit entries follow the principal debit and credit.
        entries.addAll(accountingEntry.feesToGLCreditEntries());
        return entries;
    }

    private boolean isThereIssuerFee(Context context) {
        var fee = (BigDecimal) context.get("ISSUER_FEE");
        return fee != null && isPositive(fee);
    }

    private boolean isThereAcquirerFee(Context context) {
        var fee = (BigDecimal) context.get("ACQUIRER_FEE");
        return fee != null && isPositive(fee);
    }

    private boolean isPositive(BigDecimal s) {
        // compareTo ignores scale, so 0.00 and 0 both count as not positive, and a negative fee is
        // treated as no fee.
        return s.compareTo(BigDecimal.ZERO) > 0;
    }

    private void validate(Context ctx) throws BLException {
        Assertion.assertNotNull(ctx.get("AMOUNT_ACCOUNTING_ENTRY"), "sys.error.txn", "Invalid amount null");
        // LAYER is required here because this creator takes its layer from the context.
        Assertion.assertNotNull(ctx.get("LAYER"), "sys.error.txn", "Invalid Layer null");
        Assertion.assertNotNull(ctx.get("ACCOUNT"), "sys.error.txn", "Invalid account null");
        Assertion.assertNotNull(ctx.get("ACQUIRER"), "sys.error.txn", "Invalid acquirer null");
    }
}
