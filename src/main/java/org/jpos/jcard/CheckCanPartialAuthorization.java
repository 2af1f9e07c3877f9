/*
 * Stores in PARTIAL_AUTHORIZATION_SUPPORT whether partial approval is allowed: the issuer must
 * support it, field 24 of the request must be "181" and TRANSACTION_BORDER must be INTRA_COUNTRY.
 */
package org.jpos.jcard;

import org.jpos.ee.Issuer;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public final class CheckCanPartialAuthorization extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {

        ISOMsg m = (ISOMsg) ctx.get("REQUEST");
        ctx.put(
                "PARTIAL_AUTHORIZATION_SUPPORT",
                checkPartialAuthSupport(ctx)
        );
        return PREPARED | ABORTED | NO_JOIN | READONLY;
    }

    private boolean checkPartialAuthSupport(Context ctx) {
        // ISSUER must already be in the context, as CheckCard puts it there; a missing border
        // counts as false through the empty default.
        Issuer issuer = (Issuer) ctx.get("ISSUER");
        ISOMsg m = (ISOMsg) ctx.get("REQUEST");
        boolean partialAuthByTerminal = "181".equals(m.getString(24));
        boolean partialAuthTransactionBorder =
                        "INTRA_COUNTRY".equals(ctx.get("TRANSACTION_BORDER", ""));

        return issuer.isPartialAuthSupport() && partialAuthByTerminal && partialAuthTransactionBorder;
    }
}
