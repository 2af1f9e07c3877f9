/*
 * Aborts with cashback.limit.exceeded when the cashback in ADDITIONAL_AMOUNT is larger than the
 * card product's cashback limit; TRANLOG and CARD must be present.
 */
package org.jpos.jcard;

import java.math.BigDecimal;

import org.jpos.cmf.AdditionalAmountsWrapper;
import org.jpos.cmf.AmountType;
import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.TranLog;
import org.jpos.transaction.Context;

/**
 *  Checks the limit cash back that can be extracted from the card in the same purchase operation
 */
public class CheckCashbackLimit extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws BLException {

        TranLog tl = (TranLog) ctx.get("TRANLOG");
        Card card = (Card) ctx.get("CARD");
        getDB(ctx);

        assertNotNull(tl, "sys.error.txn", "CheckCashbackLimit: TRANLOG not present");
        assertNotNull(card, "sys.error.txn", "CheckCashbackLimit: Card not present");

        checkCashBackLimit(ctx, card.getCardProduct().getAuthCashbackLimit());
        return PREPARED | NO_JOIN;
    }

    private void checkCashBackLimit(Context ctx, BigDecimal cashBackLimit) throws BLException {

        AdditionalAmountsWrapper amounts = (AdditionalAmountsWrapper) ctx.get("ADDITIONAL_AMOUNT");
        // Requests without additional amounts or without a cashback entry pass unchecked.
        if (amounts != null && amounts.containsAmountType(AmountType.CASHBACK_AMOUNT)) {
            BigDecimal cashAmount = amounts.getByAmountType(AmountType.CASHBACK_AMOUNT).getAmount();
            // Only a strictly larger amount fails: with a limit of 50.00, cashback of 50.00 passes
            // and 50.01 aborts. compareTo ignores scale, so 50 and 50.00 are equal.
            if (cashAmount.compareTo(cashBackLimit) > 0) {
                throw new BLException("cashback.limit.exceeded");
            }
        }
    }
}
