/*
 * Rejects a request whose installment field, named by the valid configuration property, holds a
 * count other than one; requests without that field pass.
 */
package org.jpos.jcard;

import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class CheckInstallments extends JCardTxnSupport {

    private static final int VALID_INSTALLMENT_COUNT = 1;

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        ISOMsg m = (ISOMsg) ctx.get("REQUEST");
        if (m == null) {
            throw new BLException("invalid.request");
        }
        if(m.hasField(cfg.get("valid"))) {
            assertFields(m, cfg.get("valid"));
        }
        return PREPARED | NO_JOIN;
    }

    private void assertFields(ISOMsg m, String fields) throws BLException {
        // "03" parses to 3, which is not 1, so this throws invalid.installment with detail "03".
        // Non-numeric content throws NumberFormatException instead.
        if (Integer.parseInt(m.getString(fields)) != VALID_INSTALLMENT_COUNT) {
            throw new BLException("invalid.installment", m.getString(fields));
        }
    }
}
