// Stand-in for the REST API's response participant (jPOS-EE), written from this project's callers.
package org.jpos.rest;

import java.io.Serializable;

import org.jpos.space.SpaceFactory;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;

/** Last participant of the REST transaction manager: hands the finished Context back to the waiting {@link RestServer}. */
public class SendResponse extends TxnSupport implements AbortParticipant {
    public int prepare(long id, Serializable context) {
        return PREPARED | READONLY;
    }

    public int prepareForAbort(long id, Serializable context) {
        return PREPARED | READONLY;
    }

    public void commit(long id, Serializable context) {
        reply((Context) context);
    }

    public void abort(long id, Serializable context) {
        reply((Context) context);
    }

    private void reply(Context ctx) {
        if (ctx.get(RestServer.REPLY) != null)
            SpaceFactory.getSpace(cfg.get("space", null)).out(ctx.getString(RestServer.REPLY), ctx, 60000L);
    }
}
