/*
 * Supplies the balance accounts that Presentation uses when a transaction involves currency
 * conversion. Conversion is signalled by a CONVERSION key or by a conversion object on the
 * original tran log. In that case it looks up the transferred-money and exchange-rate accounts by
 * system config key and stores them in the context. Otherwise it leaves the context unchanged and
 * returns read-only.
 */
package org.jpos.jcard;

import com.fasterxml.jackson.core.JsonProcessingException;

import org.jpos.ee.AccountManager;
import org.jpos.ee.TranLog;
import org.jpos.gl.FinalAccount;
import org.jpos.transaction.Context;

public class PresentationBalanceAccount extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        if (!hasConversion(ctx.get("ORIGINAL_TRANLOG"), ctx.hasKey("CONVERSION"))) {
            return PREPARED | READONLY | NO_JOIN;
        }
        AccountManager accManager = getAccountManager(ctx);
        FinalAccount transferAccount = accManager.findFinalAcctBySysConfigKey("GL_TRANSFERRED_MONEY_ACCT");
        FinalAccount exchangeAccount = accManager.findFinalAcctBySysConfigKey("GL_EXCHANGE_RATE_CONVERSION_ACCT");
        ctx.put("PRESENTATION_BALANCE_CARDHOLDER_ACC", transferAccount);
        ctx.put("PRESENTATION_BALANCE_BRAND_ACC", exchangeAccount);
        return PREPARED | NO_JOIN;
    }

    private boolean hasConversion(TranLog otl, boolean hasConversionInContext) throws JsonProcessingException {
        return hasConversionInContext || (otl != null && otl.getCurrencyConversionObject() != null);
    }

    protected AccountManager getAccountManager(Context ctx){
        return new AccountManager(getDB(ctx));
    }
}
