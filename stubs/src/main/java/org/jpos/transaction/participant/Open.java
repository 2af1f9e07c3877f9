// Stand-in for the Open participant (jPOS-EE), written from this project's callers.
package org.jpos.transaction.participant;

import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;

/** Opens the transaction's DB and begins its database transaction (ctx "DB"); property timeout in seconds. */
public class Open extends TxnSupport {
    protected int doPrepare(long id, Context ctx) throws BLException {
        DB db = new DB();
        try {
            db.open();
            int timeout = cfg.getInt("timeout", 0);
            if (timeout > 0)
                db.session().getTransaction().setTimeout(timeout);
            db.beginTransaction();
        } catch (RuntimeException e) {
            db.close();
            throw new BLException("sys.error.db", e.toString());
        }
        ctx.put("DB", db);
        return PREPARED | NO_JOIN | READONLY;
    }
}
