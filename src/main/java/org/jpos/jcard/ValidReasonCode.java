/*
 * Looks at field 25 of the request: "4000" records MOTO_TXN_TYPE VOID and "4021" records
 * REVERSAL_TIMEOUT. An absent field or any other value passes without touching the context.
 */
package org.jpos.jcard;

import java.io.Serializable;

import org.jpos.ee.TranLog;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class ValidReasonCode extends JCardTxnSupport {

    private String voidedByCustomer = "4000";
    private String notCompletedOrNotConfirmation = "4021";


    public void commit (long id, Serializable o) {}
    public void abort  (long id, Serializable o) {}

    @Override
    protected int doPrepare (long id, org.jpos.transaction.Context ctx) throws Exception {
        TranLog tl = (TranLog) ctx.get("TRANLOG");
        ISOMsg  request = (ISOMsg) ctx.get("REQUEST");
        assertNotNull(tl, "sys.error.txn", "ValidMotoReasonCode: TRANLOG not present");
        assertNotNull(request, "sys.error.txn", "ValidMotoReasonCode: REQUEST not present");

        return validateReasonCode(request, ctx);
    }

    /**
     * READONLY is returned only on the paths that leave the context unchanged. Codes are compared
     * case-insensitively.
     */
    public int validateReasonCode(ISOMsg request, Context ctx) {
        if (!request.hasField("25")) {
            return PREPARED | NO_JOIN | READONLY;
        }
        String rCode = request.getString("25");
        if (!notCompletedOrNotConfirmation.equalsIgnoreCase(rCode) && !voidedByCustomer.equalsIgnoreCase(rCode)) {
            return PREPARED | NO_JOIN | READONLY;
        }
        // For example, "4021" does not equal the void code, so the type becomes REVERSAL_TIMEOUT.
        String motoTxType = voidedByCustomer.equalsIgnoreCase(rCode) ? "VOID" : "REVERSAL_TIMEOUT";
        ctx.put("MOTO_TXN_TYPE", motoTxType);
        return PREPARED | NO_JOIN;

    }
}
