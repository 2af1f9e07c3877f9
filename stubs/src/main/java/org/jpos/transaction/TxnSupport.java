// Stand-in for org.jpos.transaction.TxnSupport (jPOS-EE), written from this project's callers.
package org.jpos.transaction;

import java.io.Serializable;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.util.Log;
import org.jpos.util.Logger;

/**
 * Base participant: prepare runs doPrepare and turns a BLException into the result code
 * (ctx "RC" = its message, "EXTRC" = its detail); prepareForAbort runs doPrepareForAbort.
 */
public abstract class TxnSupport implements TransactionParticipant, Configurable {
    protected Configuration cfg;
    private final Log log = new Log(Logger.getLogger("Q2"), getClass().getSimpleName());

    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        this.cfg = cfg;
    }

    public int prepare(long id, Serializable o) {
        Context ctx = (Context) o;
        try {
            return doPrepare(id, ctx);
        } catch (BLException e) {
            setResultCode(ctx, e.getMessage(), e.getDetail());
        } catch (Throwable t) {
            ctx.log(t);
            setResultCode(ctx, "sys.error.txn", t.toString());
        } finally {
            checkPoint(ctx);
        }
        return ABORTED;
    }

    protected int doPrepare(long id, Context ctx) throws Exception {
        return PREPARED | NO_JOIN | READONLY;
    }

    public int prepareForAbort(long id, Serializable o) {
        Context ctx = (Context) o;
        try {
            return doPrepareForAbort(id, ctx);
        } catch (Throwable t) {
            ctx.log(t);
            return ABORTED | NO_JOIN;
        }
    }

    protected int doPrepareForAbort(long id, Context ctx) throws Exception {
        return PREPARED | NO_JOIN | READONLY;
    }

    /** @return the transaction's DB (ctx "DB"), opened with a begun transaction on first use */
    protected DB getDB(Context ctx) {
        DB db = ctx.get("DB");
        if (db == null) {
            db = new DB();
            db.open();
            db.beginTransaction();
            ctx.put("DB", db);
        }
        return db;
    }

    protected void checkPoint(Context ctx) {
        ctx.checkPoint(getClass().getSimpleName());
    }

    public void setResultCode(Context ctx, String rc) {
        setResultCode(ctx, rc, null);
    }

    public void setResultCode(Context ctx, String rc, String detail) {
        ctx.put("RC", rc);
        if (detail != null)
            ctx.put("EXTRC", detail);
    }

    protected void assertNotNull(Object o, String rc) throws BLException {
        assertNotNull(o, rc, null);
    }

    protected void assertNotNull(Object o, String rc, String detail) throws BLException {
        if (o == null)
            throw new BLException(rc, detail);
    }

    protected void assertNull(Object o, String rc) throws BLException {
        if (o != null)
            throw new BLException(rc);
    }

    protected void assertTrue(boolean b, String rc) throws BLException {
        assertTrue(b, rc, null);
    }

    protected void assertTrue(boolean b, String rc, String detail) throws BLException {
        if (!b)
            throw new BLException(rc, detail);
    }

    protected void assertFalse(boolean b, String rc, String detail) throws BLException {
        assertTrue(!b, rc, detail);
    }

    protected void warn(Object msg) { log.warn(msg); }

    protected void error(Object msg) { log.error(msg); }
}
