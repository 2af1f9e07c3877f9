/*
 * Approves every request without touching balances: it sets result code 0000 and a random
 * six-digit approval number. Its commit and abort do nothing.
 */
package org.jpos.jcard;

import java.io.Serializable;

import org.jpos.transaction.Context;

public class InstallmentPayment extends JCardTxnSupport{

    @Override
    protected int doPrepare(long id, Context ctx) {
        try {
            ctx.put("RC", "0000");
            ctx.put("APPROVAL_NUMBER", getRandomAuthNumber());
            return PREPARED | NO_JOIN;
        } catch (Throwable t){
            warn(t);
        } finally {
            checkPoint(ctx);
        }
        // Reached only if setting the context values throws.
        return ABORTED;
    }


    @Override
    public void commit (long id, Serializable context)  {
    }

    @Override
    public void abort (long id, Serializable context)  {
    }

}
