package org.jpos.jcard;

import java.io.Serializable;

import org.jpos.ee.TranLog;
import org.jpos.transaction.Context;

public class RefundForcePost extends Refund {

    public int prepare(long id, Serializable context) {
        Context ctx = (Context)context;
        TranLog tl = (TranLog) ctx.get("TRANLOG");
        // Needs TRANLOG in the context. Only an approved original ("0000") goes on to posting.
        if ("0000".equals (tl.getResponseCode())) {
            return super.prepare(id, context);
        }
        // We can't give finality to a failed original transaction
        // we just report it as successful and do nothing else
        ctx.put ("RC", "0000"); 
        checkPoint(ctx);
        return READONLY|NO_JOIN|PREPARED;
    }
    /**
     * Offset 0 posts on the plain currency layer, not on currency plus 1000.
     */
    protected short getLayerOffset()  {
        return 0;
    }
    protected String getTransactionName() {
        return "ForcePost";
    }
    protected boolean isForcePost() {
        return true;
    }

}
