/*
 * Voids an original transaction by locking its tranlog row and linking the new tranlog to it. If
 * the original's GL transaction exists and has not been reversed, completed or voided yet, its
 * reverse is checked against the original's accounts, posted with the capture date and recorded on
 * both tranlogs. The void count increments in every case, so a repeated void still answers 0000
 * but posts nothing.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.LockOptions;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.transaction.Context;

public class Void extends JCardTxnSupport  {
    public Void() {
        super();
    }

    @Override
    protected int doPrepare (long id, org.jpos.transaction.Context ctx) throws Exception {
        TranLog tl =             (TranLog) ctx.get ("TRANLOG");
        TranLog otl =            (TranLog) ctx.get ("ORIGINAL_TRANLOG");

        assertNotNull(tl,    "sys.error.txn", "Void: TRANLOG not present");
        assertNotNull(otl,   "sys.error.txn", "Void: ORIGINAL_TRANLOG not present");

        DB db = getDB (ctx);
        GLSession gls = getGLSession (ctx);

        // The UPGRADE lock holds the original row while its reversal, completion and void ids are
        // checked and the void id is set.
        db.session().buildLockRequest(LockOptions.UPGRADE).lock(otl);
        tl.setRefId(otl);

        GLTransaction otxn = otl.getGlTransaction();
        if (otxn != null && otl.getReversalId() == null && otl.getCompletionId() == null && otl.getVoidId() == null)
        {
            GLTransaction v = otxn.createReverse();
            v.setPostDate((Date) ctx.get ("CAPTURE_DATE"));
            v.setDetail("VOID " + v.getDetail());
            ctx.log (v.toXML (true));
            checkBalances (gls, otxn.getJournal(), v, "activity.prevents.void", getAccounts(otl));
            gls.post (otxn.getJournal(), v);
            tl.setGlTransaction(v);
            otl.setVoidId(tl.getId());
        }
        otl.incVoidCount();
        ctx.put ("RC", "0000");
        ctx.put ("RRN", tl.getRrn());

        return   PREPARED | NO_JOIN | READONLY;
    }

    public void commit (long id, Serializable o) {}
    public void abort (long id, Serializable o) {}
}
