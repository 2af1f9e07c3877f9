// Stand-in for the QueryHost participant (jPOS), written from this project's callers.
package org.jpos.transaction.participant;

import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.q2.iso.QMUX;
import org.jpos.transaction.Context;
import org.jpos.transaction.ContextConstants;
import org.jpos.transaction.TxnSupport;

/**
 * Sends ctx DS_REQUEST through the MUX named by ctx DESTINATION and puts the answer under
 * DS_RESPONSE; aborts with host.unreachable when none comes within property timeout (ms, default 30000).
 */
public class QueryHost extends TxnSupport {
    protected int doPrepare(long id, Context ctx) throws BLException {
        ISOMsg request = ctx.get("DS_REQUEST");
        String destination = ctx.getString(ContextConstants.DESTINATION.toString());
        assertNotNull(request, "invalid.context", "DS_REQUEST missing");
        assertNotNull(destination, "invalid.context", "DESTINATION missing");
        ISOMsg response = null;
        try {
            response = QMUX.getMUX(destination).request(request, cfg.getInt("timeout", 30000));
        } catch (Exception e) {
            ctx.log(e);
        }
        assertNotNull(response, "host.unreachable", destination);
        ctx.put("DS_RESPONSE", response);
        return PREPARED | NO_JOIN | READONLY;
    }
}
