/*
 * Runs the full authorization for a force post only when the logged response code is 0000. Any
 * other logged code is answered with RC 0000 without running the authorization.
 */
package org.jpos.jcard;

import java.io.Serializable;

import org.jpos.ee.TranLog;
import org.jpos.transaction.Context;

public class ForcePost
    extends Authorization
{
    @Override
    public int prepare (long id, Serializable context) {
        Context ctx = (Context) context;
        TranLog tl = (TranLog) ctx.get("TRANLOG");
        if ("0000".equals(tl.getResponseCode()) ) {
            return super.prepare(id, context);
        }
        // This path skips the authorization logic entirely, which is why it reports READONLY and
        // does not join.
        ctx.put("RC", "0000");
        return PREPARED | NO_JOIN | READONLY;
    }
    @Override
    protected short getLayerOffset() {
        return 0;
    }
    @Override
    protected String getTransactionName() {
        return "ForcePost";
    }
    @Override
    protected boolean isForcePost() {
        return true;
    }
}
