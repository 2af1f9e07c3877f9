/*
 * Subclass of PartialReversal whose public doPrepare simply delegates to the parent unchanged.
 */
package org.jpos.jcard;

import org.jpos.transaction.Context;

public class PartialReverseEsor extends PartialReversal {
    public PartialReverseEsor() {
        super();
    }

    @Override
    public int doPrepare(long id, Context context) throws Exception {
        return super.doPrepare(id, context);
    }


}
