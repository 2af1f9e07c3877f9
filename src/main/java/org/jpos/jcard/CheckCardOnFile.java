/*
 * Passes only requests whose POS data code has the DATA_ON_FILE reading method, without writing to
 * the context; any other request aborts as card.suspicious.
 */
package org.jpos.jcard;

import org.jpos.ee.BLException;
import org.jpos.iso.PosDataCode;
import org.jpos.transaction.Context;

/**
 * Check if PDC indicates that is a DATA_ON_FILE.
 * Minimun prerequisites: POS_DATA_CODE in session
 */
public class CheckCardOnFile extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        PosDataCode pdc = (PosDataCode) ctx.get("POS_DATA_CODE");
        if (pdc.hasReadingMethod(PosDataCode.ReadingMethod.DATA_ON_FILE)) {
            return PREPARED | NO_JOIN | READONLY;
        } else {
            // EXTRC is set before throwing because the BLException carries no detail.
            ctx.put("EXTRC", "ReadingMethod is not DATA_ON_FILE");
            ctx.log("----  DATA_ON_FILE validation failed ----");
            throw new BLException("card.suspicious");
        }
    }
}
