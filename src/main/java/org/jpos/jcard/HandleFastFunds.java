/*
 * For originals whose ITC starts with 100.26, zeroes the cardholder presentation amount. For
 * intra-country ones, it also sets the brand presentation balance account from the
 * GL_TRANSFERRED_MONEY_ACCT key. Other originals pass through untouched.
 */
package org.jpos.jcard;

import java.math.BigDecimal;

import org.jpos.ee.AccountManager;
import org.jpos.ee.TranLog;
import org.jpos.transaction.Context;

public class HandleFastFunds extends JCardTxnSupport {
    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {

        final AccountManager accountManager = getAccountManager(ctx);
        final TranLog original = (TranLog) ctx.get("ORIGINAL_TRANLOG");
        if (original.getItc().startsWith("100.26")) {
            if ("INTRA_COUNTRY".equals(original.getTransactionBorder())) {
                ctx.put("PRESENTATION_BALANCE_BRAND_ACC", accountManager.findFinalAcctBySysConfigKey("GL_TRANSFERRED_MONEY_ACCT"));
            }
            ctx.put("CARDHOLDER_PRESENTATION_AMOUNT", BigDecimal.ZERO);
        }
        return PREPARED | NO_JOIN;
    }

    /**
     * A subclass can override this to supply its own AccountManager.
     */
    protected AccountManager getAccountManager(Context context) {
        return new AccountManager(getDB(context));
    }
}
