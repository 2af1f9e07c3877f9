// Stand-in for the Close participant (jPOS-EE), written from this project's callers.
package org.jpos.transaction.participant;

import java.io.Serializable;

import org.jpos.ee.DB;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;

/** Commits the ctx "DB" transaction and closes the DB, on abort too: a declined transaction keeps its TranLog. */
public class Close extends TxnSupport implements AbortParticipant {
    public int prepare(long id, Serializable context) {
        return PREPARED | READONLY;
    }

    public int prepareForAbort(long id, Serializable context) {
        return PREPARED | READONLY;
    }

    public void commit(long id, Serializable context) {
        close((Context) context);
    }

    public void abort(long id, Serializable context) {
        close((Context) context);
    }

    private void close(Context ctx) {
        DB db = ctx.get("DB");
        if (db == null)
            return;
        try {
            db.commit();
        } catch (RuntimeException e) {
            ctx.log(e);
            warn(e);
        } finally {
            db.close(); // rolls back what was not committed
        }
    }
}
