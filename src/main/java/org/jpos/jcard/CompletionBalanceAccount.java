/*
 * Looks up the final GL account named by the system configuration key GL_TRANSFERRED_MONEY_ACCT
 * and stores it in the context as COMPLETION_BALANCE_ACC. Completion reads it there as the
 * settlement account of its entries.
 */
package org.jpos.jcard;

import org.jpos.ee.AccountManager;
import org.jpos.ee.DB;
import org.jpos.gl.FinalAccount;
import org.jpos.transaction.Context;

public class CompletionBalanceAccount extends JCardTxnSupport {

    public CompletionBalanceAccount() {
        super();
    }

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        DB db = getDB(ctx);
        AccountManager accManager = new AccountManager(db);
        FinalAccount account = accManager.findFinalAcctBySysConfigKey("GL_TRANSFERRED_MONEY_ACCT");
        ctx.put("COMPLETION_BALANCE_ACC", account);
        return PREPARED | NO_JOIN;
    }
}
