/*
 * Completes a previously authorized transaction. It locks the original TRANLOG and posts a GL
 * transaction that reverses the original's first entry, then re-posts the same amount on shifted
 * layers against the cardholder account and the completion balance account. Finally it links the
 * two TRANLOGs. It needs TRANLOG, ORIGINAL_TRANLOG and COMPLETION_BALANCE_ACC in the context; the
 * last is put there by CompletionBalanceAccount, which must run first. An original that already
 * carries a completion id is rejected as previously completed.
 */
package org.jpos.jcard;

import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.LockOptions;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.transaction.Context;

public class Completion extends JCardTxnSupport {

    public Completion() {
        super();
    }

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        DB db = getDB(ctx);
        TranLog tl = (TranLog) ctx.get("TRANLOG");
        TranLog otl = (TranLog) ctx.get("ORIGINAL_TRANLOG");

        assertNotNull(tl,  "sys.error.txn", "Completion: TRANLOG not present");
        assertNotNull(otl, "sys.error.txn", "Completion: ORIGINAL_TRANLOG not present");
        assertNull(otl.getCompletionId(), "previously.completed");

        GLSession gls = getGLSession (ctx);

        // An UPGRADE lock on the original TRANLOG holds it for the rest of the DB transaction
        // while its completion id and count are updated below.
        db.session().buildLockRequest(LockOptions.UPGRADE).lock(otl);

        tl.setRefId(otl);
        GLTransaction completion = new GLTransaction();
        // The first entry of the original GL transaction is the one treated as the cardholder
        // entry. Its account, amount, side and layer drive all four new entries.
        GLEntry cardHolderAccount = otl.
                getGlTransaction().getEntries().get(0);
        String detail = otl.getGlTransaction().getDetail() + " completion";

        FinalAccount receiveMoneyAccount = (FinalAccount) ctx.get("COMPLETION_BALANCE_ACC");

        // reverse purchase gl-entry
        completion.createGLEntry(cardHolderAccount.getAccount(), cardHolderAccount.getAmount().negate(), cardHolderAccount.getDetail(),
                cardHolderAccount.isCredit(), cardHolderAccount.getLayer());
        // The same amount goes into three entries. If the original entry sits on layer L, the
        // cardholder re-post and the settlement debit go to L-6000, and the settlement credit
        // stays on L.
        var amount = cardHolderAccount.getAmount();
        // debit trx amount to cardholder account
        completion.createGLEntry(cardHolderAccount.getAccount(), amount,detail,
                cardHolderAccount.isCredit(), (short)(cardHolderAccount.getLayer()-6000));

        // debit to settlement transferred to financial institutions
        completion.createGLEntry(receiveMoneyAccount, amount, detail,
                false, (short)(cardHolderAccount.getLayer()-6000));
        // credit to settlement transferred to financial institutions
        completion.createGLEntry(receiveMoneyAccount, amount, detail,
                true, cardHolderAccount.getLayer());

        // The post date comes from CAPTURE_DATE, not from the original transaction.
        completion.setPostDate((Date) ctx.get("CAPTURE_DATE"));
        completion.setDetail(detail);
        ctx.log(completion.toXML(true));
        // The completion is posted to the original transaction's journal.
        gls.post(otl.getGlTransaction().getJournal(), completion);
        tl.setGlTransaction(completion);
        // Setting the id marks the original as completed, which is what the assertNull above
        // checks on a later attempt.
        otl.setCompletionId(tl.getId());
        // The count is capped at 1000: 999 becomes 1000, and 1000 stays 1000.
        otl.setCompletionCount(Math.min(otl.getCompletionCount() + 1, 1000));

        ctx.put ("RC",   "0000");
        return PREPARED | NO_JOIN;
    }
}
