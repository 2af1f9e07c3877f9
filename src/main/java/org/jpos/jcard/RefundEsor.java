/*
 * Subclass of Refund whose doPrepare simply delegates to the inherited implementation.
 */
package org.jpos.jcard;

import org.jpos.transaction.Context;

public class RefundEsor extends Refund  {

    public RefundEsor() {
        super();
    }

    public int doPrepare (long id, Context context) throws Exception {
        return super.doPrepare (id, context);
    }

}
