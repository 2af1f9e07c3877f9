package org.jpos.jcard;

import java.math.BigDecimal;

import org.jpos.ee.MoneyAmount;
import org.jpos.transaction.Context;

/**
 * Authorization approved by the external system of record: posts the same ledger entries
 * (for the partial amount when approved partially), keeping the SOR's result and approval number
 */
public class AuthorizationEsor extends Authorization {

    public AuthorizationEsor() {
        super();
    }

    @Override
    protected int doPrepare (long id, Context ctx) throws Exception {
        Object rc = ctx.get ("RC");
        Object approvalNumber = ctx.get ("APPROVAL_NUMBER");
        BigDecimal partial = (BigDecimal) ctx.get ("PARTIAL_AMOUNT");
        if (partial != null)
            ctx.put ("MONEY_AMOUNT", MoneyAmount.of(getCurrency(ctx), partial));
        int result = super.doPrepare(id, ctx);
        if (rc != null)
            ctx.put ("RC", rc);
        if (approvalNumber != null)
            ctx.put ("APPROVAL_NUMBER", approvalNumber);
        return result;
    }

    /** The external system of record checked the funds */
    @Override
    protected boolean isForcePost() {
        return true;
    }
}
