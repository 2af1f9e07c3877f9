/*
 * Static helper that reads the transaction amount from the Context, preferring the MoneyAmount
 * entry over the bare AMOUNT entry.
 */
package org.jpos.jcard.helper;

import java.math.BigDecimal;

import org.jpos.ee.BLException;
import org.jpos.ee.MoneyAmount;
import org.jpos.jcard.Assertion;
import org.jpos.transaction.Context;

public final class AmountHelper {
    private AmountHelper() { }

    /**
     * @return the transaction amount: MONEY_AMOUNT (replacement amount included), else AMOUNT
     */
    public static BigDecimal getAmountCtx(Context ctx) throws BLException {
        MoneyAmount moneyAmount = (MoneyAmount) ctx.get("MONEY_AMOUNT");
        BigDecimal amount = moneyAmount != null ? moneyAmount.getAmount() : (BigDecimal) ctx.get("AMOUNT");
        // With neither entry present, it fails with an invalid.amount error instead of returning
        // null.
        Assertion.assertNotNull(amount, "invalid.amount", "Amount not present");
        return amount;
    }
}
