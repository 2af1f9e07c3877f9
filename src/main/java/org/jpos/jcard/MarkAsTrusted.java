/*
 * Puts SS set to TRUSTED into the context and prepares without joining the transaction.
 */
package org.jpos.jcard;

import org.jpos.transaction.Context;

public class MarkAsTrusted extends JCardTxnSupport {
    protected int doPrepare (long id, Context ctx) throws Exception {
        ctx.put ("SS", "TRUSTED");
        return PREPARED | NO_JOIN;
    }
}
