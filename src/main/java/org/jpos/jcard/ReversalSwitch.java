package org.jpos.jcard;

import java.io.Serializable;

import org.jpos.transaction.Context;
import org.jpos.transaction.GroupSelector;

/**
 * Selects the groups of a reversal: a void by the customer (MOTO_TXN_TYPE VOID, put by ValidReasonCode),
 * a partial reversal (REPLACEMENT_AMOUNT, put by SelectAmount) or a full reversal
 */
public class ReversalSwitch extends JCardTxnSupport implements GroupSelector {

    @Override
    public int prepare(long id, Serializable context) {
        return PREPARED | READONLY | NO_JOIN;
    }

    @Override
    public String select(long id, Serializable ser) {
        Context ctx = (Context) ser;
        if ("VOID".equals(ctx.get("MOTO_TXN_TYPE")))
            return cfg.get("void");
        return ctx.hasKey("REPLACEMENT_AMOUNT") ? cfg.get("partial") : cfg.get("full");
    }
}
