/*
 * When an original tranlog exists, rejects a message with MTI "2100" whose original has an ITC
 * starting "100.00" and response code "0000", raising previously.approved. Without an original
 * tranlog the request passes unchecked.
 */
package org.jpos.jcard;

import java.io.Serializable;

import org.jpos.ee.BLException;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class ValidateRetransmission extends JCardTxnSupport {

    public ValidateRetransmission() {
        super();
    }

    @Override
    protected int doPrepare(long id, org.jpos.transaction.Context ctx) throws Exception
    {
        ISOMsg m = (ISOMsg) ctx.get ("REQUEST");
        TranLog otl = (TranLog)ctx.get("ORIGINAL_TRANLOG");
        if (otl != null)
            validRetransmission(m, otl, ctx);
        return   PREPARED | NO_JOIN | READONLY;
    }

    public void validRetransmission(ISOMsg m, TranLog otl, Context ctx) throws ISOException, BLException {
        String currentMTI = m.getMTI();
        boolean isRetransmission = "2100".equalsIgnoreCase(currentMTI);
        // The ITC and response code are dereferenced without null checks, so a null on the
        // original raises an exception out of doPrepare.
        boolean prevIsAuth = otl.getItc().startsWith("100.00");
        boolean prevIsApproved = otl.getResponseCode().equalsIgnoreCase("0000");

        if (isRetransmission && prevIsAuth && prevIsApproved) {
            ctx.log("Previous transaction was approved");
            throw new BLException("previously.approved");
        }
    }
    public void commit (long id, Serializable o) {}
    public void abort (long id, Serializable o) {}
}
