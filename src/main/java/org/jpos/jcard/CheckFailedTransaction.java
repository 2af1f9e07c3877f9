/*
 * Turns certain failed transactions into approvals during the abort phase. When RC is
 * original.not.found or previously.approved, it generates a random authorization number. It stores
 * that number as APPROVAL_NUMBER, sets FAILED_TRANSACTION_TO_APPROVE, and writes it to the
 * TRANLOG's approval code. Prepare does nothing and votes read-only.
 */
package org.jpos.jcard;

import java.io.Serializable;

import org.jpos.ee.TranLog;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;

public class CheckFailedTransaction extends JCardTxnSupport implements AbortParticipant {

    public int prepare (long id, Serializable context) {
        return PREPARED | NO_JOIN | READONLY;
    }

    public void abort (long id, Serializable context) {
        // Runs the same logic as prepareForAbort, so the approval marking happens on either abort
        // path.
        prepareForAbort(id, context);
    }

    /**
     * Si el codigo de respuesta es original.not.found o previously.approved,
     * genera un numero de aprobacion y marca la transaccion fallida para ser aprobada
     */
    @Override
    public int prepareForAbort(long id, Serializable context) {
        Context ctx = (Context) context;
        if (ctx.get("RC") != null) {
            String resultCode = (String) ctx.get("RC");
            if ("original.not.found".equals(resultCode)
                    || "previously.approved".equals(resultCode)) {
                // TRANLOG must be in the context whenever RC matches one of the two codes.
                TranLog tl = (TranLog) ctx.get("TRANLOG");
                String approvalNumber = this.getRandomAuthNumber();
                ctx.put("APPROVAL_NUMBER", approvalNumber);
                ctx.put("FAILED_TRANSACTION_TO_APPROVE", "APPROVED");
                tl.setApprovalCode(approvalNumber);
            }
        }
        return PREPARED | NO_JOIN;
    }
}
