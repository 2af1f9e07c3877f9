/*
 * Copies a cashback entry from ADDITIONAL_AMOUNT into CASHBACK_AMOUNT as a MoneyAmount in its own
 * currency. It never aborts, and the key stays unset when there are no additional amounts or no
 * cashback entry.
 */
package org.jpos.jcard;

import java.io.Serializable;

import org.jpos.cmf.AdditionalAmount;
import org.jpos.cmf.AdditionalAmountsWrapper;
import org.jpos.cmf.AmountType;
import org.jpos.ee.MoneyAmount;
import org.jpos.transaction.Context;

/**
 *  Extract the Cashback Amount from the additional amounts and put it in the context
 */
public class CheckCashbackAmount extends JCardTxnSupport {

    @Override
    public int prepare(long id, Serializable context) {
        Context ctx = (Context) context;
        AdditionalAmountsWrapper additionalAmounts = (AdditionalAmountsWrapper) ctx.get("ADDITIONAL_AMOUNT");
        if (additionalAmounts != null) {
            AdditionalAmount cashbackAmount = additionalAmounts.getByAmountType(AmountType.CASHBACK_AMOUNT);
            if (cashbackAmount != null) {
                ctx.put("CASHBACK_AMOUNT",
                        MoneyAmount.of(cashbackAmount.getCurrencyCode(), cashbackAmount.getAmount()));
            }
        }
        return PREPARED | NO_JOIN;
    }
}
