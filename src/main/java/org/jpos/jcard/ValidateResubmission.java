/*
 * Accepts every transaction: doPrepare returns prepared, no-join and read-only without changing
 * the context.
 */
package org.jpos.jcard;

import org.jpos.ee.Card;
import org.jpos.ee.TranLog;
import org.jpos.transaction.Context;

public class ValidateResubmission extends JCardTxnSupport  {

    public ValidateResubmission() {
        super();
    }

    @Override
    protected int doPrepare(long id, org.jpos.transaction.Context ctx) throws Exception
    {
        TranLog tl = (TranLog) ctx.get ("TRANLOG");
        TranLog otl = (TranLog) ctx.get ("ORIGINAL_TRANLOG");
        Card card = (Card) ctx.get ("CARD");

        return PREPARED | NO_JOIN | READONLY;
    }

}
