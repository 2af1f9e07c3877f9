/*
 * Rejects with fallback.rejected any transaction whose POS data code marks both the
 * magnetic-stripe and the fallback reading methods.
 */
package org.jpos.jcard;

import org.jpos.ee.BLException;
import org.jpos.iso.PosDataCode;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;

public class CheckFallback extends TxnSupport {
    @Override
    public int doPrepare(long id, Context ctx) throws Exception {
        PosDataCode pdc = (PosDataCode) ctx.get("POS_DATA_CODE");
        if (pdc.hasReadingMethod(PosDataCode.ReadingMethod.MAGNETIC_STRIPE)
                && pdc.hasReadingMethod(PosDataCode.ReadingMethod.FALLBACK)) {
            throw new BLException("fallback.rejected");
        }
        return PREPARED | NO_JOIN;
    }
}
