/*
 * AuthorizationEsor with layer offset zero and the name "FinancialDeposit"; doPrepare only defers
 * to the parent.
 */
package org.jpos.jcard;

import org.jpos.transaction.Context;

public class FinancialDepositEsor extends AuthorizationEsor {

    public FinancialDepositEsor() {
        super();
    }

    @Override
    public int doPrepare(long id, Context context) throws Exception {
        return super.doPrepare(id, context);
    }

    @Override
    protected short getLayerOffset() {
        return 0;
    }

    @Override
    protected String getTransactionName() {
        return "FinancialDeposit";
    }
}
