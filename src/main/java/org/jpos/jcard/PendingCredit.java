/*
 * Books a pending credit to the ledger. It requires TRANLOG, ISSUER, ACCOUNT and ACQUIRER in the
 * context and rejects a zero base amount. It then locks the issuer journal for the account and
 * builds a GL transaction from entries produced by a local or international pending-credit
 * creator. The transaction is posted, attached to the tranlog and answered with a configurable
 * result code and a random approval number. Checkpoints around the lock and the post record timing
 * in the context.
 */
package org.jpos.jcard;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.jpos.ee.AccountManager;
import org.jpos.ee.BLException;
import org.jpos.ee.Issuer;
import org.jpos.ee.MoneyAmount;
import org.jpos.ee.TranLog;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.gl.Journal;
import org.jpos.jcard.helper.ContextHelper;
import org.jpos.jcard.transactional.accountingentry.ARIntPendingCreditAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.ARLocalPendingCreditAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.AccountingEntryCreator;
import org.jpos.transaction.Context;

public class PendingCredit extends JCardTxnSupport {

    @Override
    protected int doPrepare (long id, Context ctx) throws Exception {
        validateDataRequiredIsPresentInContext(ctx);
        // The base amount comes from ContextHelper and is also handed to the entry creator via
        // AMOUNT_ACCOUNTING_ENTRY.
        MoneyAmount moneyAmount = ContextHelper.getBaseAmount(ctx);
        validateAmountNotZero(moneyAmount);
        TranLog tl = (TranLog) ctx.get("TRANLOG");
        Issuer issuer = (Issuer) ctx.get("ISSUER");
        Journal journal = issuer.getJournal();
        FinalAccount acct =  (FinalAccount) ctx.get ("ACCOUNT");
        GLSession gls = getGLSession(ctx);
        ctx.checkPoint ("pending-credit-pre-lock-journal");
        // The journal and account are locked before the transaction is built and posted, so
        // concurrent postings to the same account run one at a time.
        gls.lock(journal, acct);
        ctx.checkPoint ("pending-credit-post-lock-journal");
        // The transaction detail embeds the transaction id, e.g. "Pending-credit 42".
        GLTransaction txn = new GLTransaction("Pending-credit " + id);
        txn.setPostDate ((Date) ctx.get ("CAPTURE_DATE"));
            ctx.put("AMOUNT_ACCOUNTING_ENTRY", moneyAmount);
            AccountingEntryCreator accountingEntryCreator = getAccountingEntry(ctx);
            List<GLEntry> entries = accountingEntryCreator.createAccountingEntries(ctx);
            entries.forEach(i -> i.setTransaction(txn));
            txn.getEntries().addAll(entries);
        gls.post (journal, txn);
        ctx.checkPoint ("pending-credit-post-transaction");
        tl.setGlTransaction(txn);
        // The result code is configurable through "ok-code" and defaults to pending.credit.
        ctx.put ("RC", cfg.get("ok-code", "pending.credit"));
        ctx.put ("APPROVAL_NUMBER", getRandomAuthNumber());
        return PREPARED | NO_JOIN;
    }

    /**
     * Both creators get the layer from "layer-offset", default 6000, cast to short; the
     * international one also needs an AccountManager on the current DB.
     */
    private AccountingEntryCreator getAccountingEntry(Context ctx) throws BLException {
        return ContextHelper.isInternationalTransaction(ctx) ?
                new ARIntPendingCreditAccountingEntryCreator(new AccountManager(getDB(ctx)),
                        (short) cfg.getInt("layer-offset", 6000)) :
                new ARLocalPendingCreditAccountingEntryCreator(
                        (short) cfg.getInt("layer-offset", 6000));
    }

    private void validateDataRequiredIsPresentInContext(Context ctx) throws BLException {
        Assertion.assertNotNull (ctx.get("TRANLOG"), "sys.error.txn", "Tranlog cannot be null");
        Assertion.assertNotNull (ctx.get("ISSUER"), "sys.error.txn", "Issuer cannot be null");
        Assertion.assertNotNull (ctx.get("ACCOUNT"), "sys.error.txn", "Account cannot be null" );
        // ACQUIRER is required here even though doPrepare itself never reads it.
        Assertion.assertNotNull (ctx.get("ACQUIRER"), "sys.error.txn", "Acquirer cannot be null");

    }

    private void validateAmountNotZero(MoneyAmount moneyAmount) throws BLException {
        // compareTo is used so that zero at any scale, such as 0.00, is also rejected.
        Assertion.assertFalse(BigDecimal.ZERO.compareTo(moneyAmount.getAmount()) == 0, "invalid.amount", "Zero amount not valid");
    }



}
