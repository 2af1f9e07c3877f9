/*
 * Flags transactions that ask for purchase-amount-only handling but carry a cashback amount. The
 * flag is set only when the request field equals "1" and ADDITIONAL_AMOUNT holds a CASHBACK_AMOUNT
 * entry. In that case PURCHASE_AMOUNT_ONLY_NO_CASHBACK is put as true for later participants;
 * otherwise the context is left untouched.
 */
package org.jpos.jcard;

import org.jpos.cmf.AdditionalAmount;
import org.jpos.cmf.AdditionalAmountsWrapper;
import org.jpos.cmf.AmountType;
import org.jpos.cmf.CMFField;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class PurchaseAmountOnlySupport extends JCardTxnSupport {

    @Override
	protected int doPrepare(long id, Context ctx) throws BLException {
		ISOMsg request = (ISOMsg) ctx.get("REQUEST");
        // REQUEST must be present; both the field's presence and its exact value "1" are required.
        if (request.hasField(CMFField.PURCHASE_AMOUNT_ONLY_SUPPORT.value())
                && "1".equals(request.getString(CMFField.PURCHASE_AMOUNT_ONLY_SUPPORT.value()))) {

            putCashbackonlyInContext(ctx);
        }
		
		// NO_JOIN: there is no commit or abort work.
		return PREPARED | NO_JOIN;
    }

	private void putCashbackonlyInContext(Context ctx) {
	    AdditionalAmount cashBackAmount = getCashBackAmount(ctx);

	    if (cashBackAmount != null) {
    		ctx.put("PURCHASE_AMOUNT_ONLY_NO_CASHBACK", true);
    	}
    }

	/**
	 * Returns null when ADDITIONAL_AMOUNT is absent or has no cashback entry; a null result means
	 * no flag is set.
	 */
	private AdditionalAmount getCashBackAmount(Context ctx) {
	    AdditionalAmountsWrapper amounts = (AdditionalAmountsWrapper) ctx.get("ADDITIONAL_AMOUNT");

		if (amounts != null && amounts.containsAmountType(AmountType.CASHBACK_AMOUNT)) {
			return amounts.getByAmountType(AmountType.CASHBACK_AMOUNT);
		}

		return null;
	}

}
