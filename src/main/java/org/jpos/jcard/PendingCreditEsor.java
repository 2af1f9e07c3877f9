/*
 * Subclass of PendingCredit whose public doPrepare simply delegates to the parent unchanged.
 */
package org.jpos.jcard;

import org.jpos.transaction.Context;

public class PendingCreditEsor extends PendingCredit {
    public PendingCreditEsor() {
        super();
    }

    @Override
    public int doPrepare(long id, Context context) throws Exception {
        return super.doPrepare(id, context);
    }

}
