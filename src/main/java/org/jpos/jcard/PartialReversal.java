/*
 * Partially reverses an earlier transaction found in the context as ORIGINAL_TRANLOG, recording
 * the outcome on TRANLOG. If the original was already reversed, the step only bumps its reversal
 * count and approves. Otherwise it checks that the original was approved, not voided and not
 * completed, and validates the replacement amount. It then row-locks the original and builds a GL
 * transaction that reverses the original and adds new entries for the replacement amount. After a
 * balance check, the transaction is posted to the original's journal and both tranlogs are linked.
 */
package org.jpos.jcard;

import java.util.Date;
import java.util.List;

import org.hibernate.LockOptions;
import org.jpos.ee.AccountManager;
import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.DB;
import org.jpos.ee.MoneyAmount;
import org.jpos.ee.TranLog;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLException;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.jcard.conversion.CurrencyConversionData;
import org.jpos.jcard.transactional.accountingentry.ARIntAuthAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.ARLocalAuthAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.AccountingEntryCreator;
import org.jpos.transaction.Context;

public class PartialReversal extends JCardTxnSupport {

    @Override
    protected int doPrepare (long id, Context ctx) throws Exception {
        // Both tranlogs must be present before anything is dereferenced; otherwise sys.error.txn
        // is raised.
        validateDataRequiredIsPresentInContext(ctx);
        TranLog otl = (TranLog) ctx.get ("ORIGINAL_TRANLOG");
        TranLog tl = (TranLog) ctx.get ("TRANLOG");
        // Repeat requests are approved without posting again, which keeps retries from reversing
        // the ledger twice.
        if (isOriginalTxnAlreadyReversed(otl)){
            setTranlogReversalCount(otl);
            setContextTxnApproved(ctx);
            return PREPARED | NO_JOIN | READONLY;
        }
        validateOriginalTxnApproved(otl);
        validateOriginalTxnNotVoided(otl);
        validateOriginalTxnNotCompleted(otl);
        validateAmount(ctx);
        DB db = getDB(ctx);
        GLSession gls = getGLSession(ctx);
        // Takes a pessimistic upgrade lock on the original row, so concurrent reversals of the
        // same original queue up before counts and links change.
        db.session().buildLockRequest(LockOptions.UPGRADE).lock(otl);

        tl.setRefId(otl);
        GLTransaction reverse = createGLTransaction(ctx);
        // Rejects with activity.prevents.reversal when the original's accounts cannot take the
        // reverse transaction on that journal.
        checkBalances(gls, otl.getGlTransaction().getJournal(), reverse, "activity.prevents.reversal", getAccounts(otl));
        ctx.log(reverse.toXML(true));
        // Posts to the original's journal rather than an issuer journal, so the reverse lands
        // where the original was booked.
        gls.post (otl.getGlTransaction().getJournal(), reverse);
        tl.setGlTransaction(reverse);
        tl.setAccount(otl.getAccount());
        otl.setReversalId(tl.getId());
        setTranlogReversalCount(otl);
        // After posting, the reversal's recorded amount becomes the replacement amount.
        tl.setAmount(tl.getReplacementAmount());
        ctx.put ("RC", "0000");
        return PREPARED | NO_JOIN | READONLY;
    }

    /**
     * Starts from an inverse copy of the original GL transaction, then appends entries produced
     * for the replacement amount.
     */
    private GLTransaction createGLTransaction(Context ctx) throws BLException, GLException {
        TranLog otl =(TranLog)ctx.get ("ORIGINAL_TRANLOG");
        GLTransaction txn = otl.getGlTransaction().createReverse();
        txn.setPostDate ((Date) ctx.get ("CAPTURE_DATE"));
        txn.setDetail (otl.getGlTransaction().getDetail() +" - Partial Reversal");
        // The accounting entry creators read their amount and layer from these context keys, so
        // both must be set before createAccountingEntries runs.
        ctx.put("AMOUNT_ACCOUNTING_ENTRY", getAmountCtx(otl, ctx));
        ctx.put("LAYER", (short) 1000);
        List<GLEntry> entries = getAccountingEntry(otl, ctx).createAccountingEntries(ctx);
        entries.forEach(i -> i.setTransaction(txn));
        txn.getEntries().addAll(entries);
        return txn;
    }

    private AccountingEntryCreator getAccountingEntry(TranLog otl, Context ctx) throws BLException {
        return isInternationalTransaction(otl.getTransactionBorder()) ?
                new ARIntAuthAccountingEntryCreator(new AccountManager(getDB(ctx))) :
                new ARLocalAuthAccountingEntryCreator();
    }

    /**
     * Cross-border originals use the base amount from CONVERSION, which must be present. Local
     * ones pair the original's numeric currency code with the replacement amount, e.g. "840"
     * becomes currency 840.
     */
    private MoneyAmount getAmountCtx(TranLog otl, Context ctx) throws BLException {
        if (isInternationalTransaction(otl.getTransactionBorder())) {
            CurrencyConversionData conversion = (CurrencyConversionData) ctx.get("CONVERSION");
            assertNotNull (conversion, "sys.error.txn", "Currency Conversion not present");
            return conversion.getConversionBaseAmount();
        } else {
            TranLog tl = (TranLog) ctx.get("TRANLOG");
            return MoneyAmount.of(Integer.parseInt(otl.getCurrencyCode()),tl.getReplacementAmount());
        }
    }

    /**
     * Equal amounts are rejected. A larger replacement is allowed only for card products with
     * tips, so an original of 100 with a replacement of 120 needs tips, while 80 always passes
     * this check.
     */
    private void validateAmount(Context ctx) throws BLException {
        TranLog otl = (TranLog) ctx.get("ORIGINAL_TRANLOG");
        TranLog tl = (TranLog) ctx.get ("TRANLOG");
        int amountComparison = tl.getReplacementAmount().compareTo(otl.getAmount());
        if (amountComparison == 0) {
            throw new BLException("invalid.amount", "Partial Reversal: equal amounts");
        } else if (amountComparison > 0) {
            Card card = (Card) ctx.get("CARD");
            if (!card.getCardProduct().isTips())
                throw new BLException("invalid.amount", "Amount greater than original");
        }
    }

    private boolean isOriginalTxnAlreadyReversed(TranLog otl) {
        // Any positive reversal count counts as already reversed.
        return otl.getReversalCount() > 0;
    }

    private void validateOriginalTxnApproved(TranLog otl) throws BLException {
        assertTrue(otl.isApproved(), "sys.error.txn", "Partial Reversal: Original not approved");
    }

    private void validateOriginalTxnNotVoided(TranLog otl) throws BLException {
        if (otl.getVoidCount() > 0)
            throw new BLException ("previously.voided");
    }

    private void validateOriginalTxnNotCompleted(TranLog otl) throws BLException {
        if (otl.getCompletionCount() > 0)
            throw new BLException ("previously.completed");
    }

    private void setTranlogReversalCount(TranLog tl) {
        // Capped at 1000: a count of 999 becomes 1000, and 1000 stays 1000.
        tl.setReversalCount( Math.min(tl.getReversalCount() + 1, 1000));
    }

    private void setContextTxnApproved(Context ctx) {
        ctx.put("RC", "0000");
    }

    private void validateDataRequiredIsPresentInContext(Context ctx) throws BLException {
        TranLog otl = (TranLog) ctx.get("ORIGINAL_TRANLOG");
        assertNotNull(otl, "sys.error.txn", "Partial Reversal: ORIGINAL TRANLOG not present");
        TranLog tl = (TranLog) ctx.get("TRANLOG");
        assertNotNull(tl, "sys.error.txn", "Partial Reversal: TRANLOG not present");

    }
}
