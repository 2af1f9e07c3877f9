/*
 * Subclass of Reverse that delegates doPrepare unchanged.
 */
package org.jpos.jcard;

import org.jpos.transaction.Context;

public class ReverseEsor extends Reverse {
    public int doPrepare (long id, Context context) throws Exception {
        return super.doPrepare (id, context);
    }
}
