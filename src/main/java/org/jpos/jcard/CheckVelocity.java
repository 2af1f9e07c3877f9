/*
 * Attaches the context's CARD to the TRANLOG and has a VelocityManager validate it, aborting the
 * transaction when validation fails. It overrides prepare directly. A BLException becomes RC and,
 * when present, EXTRC in the context. Any other throwable is only logged. Both paths return
 * ABORTED, and the checkpoint is recorded in every case.
 */
package org.jpos.jcard;

import java.io.Serializable;

import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.TranLog;
import org.jpos.ee.VelocityManager;
import org.jpos.transaction.Context;

public class CheckVelocity extends JCardTxnSupport {
    public CheckVelocity() {
        super();
    }

    @Override
    public int prepare(long id, Serializable context) {
        Context ctx = (Context) context;
        try {
            VelocityManager vmgr = getVelocityManager(ctx);

            TranLog tl = (TranLog) ctx.get("TRANLOG");
            // The card must be set before validate so the manager sees it. A missing TRANLOG
            // throws a NullPointerException, which the Throwable branch logs and turns into an
            // abort.
            tl.setCard((Card) ctx.get("CARD"));
            vmgr.validate(tl);

            return PREPARED | NO_JOIN;
        } catch (BLException e) {
            ctx.put("RC", e.getMessage());
            if (e.getDetail() != null)
                ctx.put("EXTRC", e.getDetail());
            return ABORTED;
        } catch (Throwable t) {
            warn (t);
            return ABORTED;
        } finally {
            checkPoint(ctx);
        }
    }

    public void commit(long id, Serializable context) { }
    public void abort(long id, Serializable context){ }

    /**
     * A subclass can override this to supply its own manager. Each call builds a new one on the
     * context's DB.
     */
    protected VelocityManager getVelocityManager(Context context) {
        return new VelocityManager (getDB(context));
    }
}
