/*
 * Assigns each transaction a random UUID, stored under EXTERNAL_SOR_TXNID in the context and on
 * the TRANLOG record, which must already be there.
 */
package org.jpos.jcard.esor;

import java.util.UUID;

import org.jpos.ee.TranLog;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.transaction.Context;

public class GenerateUniqueTxnId extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        UUID externalSorTxnId = this.generateUniqueTxId();
        ctx.put("EXTERNAL_SOR_TXNID", externalSorTxnId);
        TranLog tg = (TranLog) ctx.get("TRANLOG");
        tg.setExternalSorTxnId(externalSorTxnId);
        // NO_JOIN keeps this participant out of the commit and abort phases.
        return PREPARED | NO_JOIN;
    }
    
    private UUID generateUniqueTxId() {
        return UUID.randomUUID();
    }
    
}
