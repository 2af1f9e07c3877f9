/*
 * Rebuilds the POS data code stored on ORIGINAL_TRANLOG and puts it in the context as
 * POS_DATA_CODE for later steps to reuse.
 */
package org.jpos.jcard;

import org.jpos.ee.TranLog;
import org.jpos.iso.PosDataCode;
import org.jpos.transaction.Context;

public class GetPDCFormOriginal extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        TranLog tranLog = (TranLog) ctx.get("ORIGINAL_TRANLOG");
        PosDataCode posDataCode = PosDataCode.valueOf(tranLog.getPdc());
        ctx.put("POS_DATA_CODE",posDataCode);
        return PREPARED | NO_JOIN;
    }

}
