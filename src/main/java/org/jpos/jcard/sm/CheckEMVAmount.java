/*
 * Compares the amount and currency in the card's EMV data with the amount in ISO field 4 of the
 * request. It relies on an earlier step having stored CHECK_ICC_RESULT and the parsed TLVList
 * under REQUEST_ICC_DATA. It runs only when that result is SUCCESS and the transaction is not
 * deferred. A BLException from missing data or a mismatch does not reject the transaction here; it
 * is logged and turned into an ALERT with code J03034.
 */
package org.jpos.jcard.sm;

import org.jpos.ee.BLException;
import org.jpos.ee.MoneyAmount;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOCurrency;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.emv.EmvConstants;
import org.jpos.jcard.helper.TransactionChannelHelper;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.tlv.TLVList;
import org.jpos.transaction.Context;

public class CheckEMVAmount extends JCardTxnSupport {

    @Override
    public int doPrepare(long id, Context context) throws BLException {

        ValidationResult checkICC = (ValidationResult)context.get("CHECK_ICC_RESULT");

        try {
            // A null result, as when the ICC step did not run, also counts as not SUCCESS and
            // skips the check.
            if (isTransactionDeferred(context) || (ValidationResult.SUCCESS != checkICC)) {
                return PREPARED | NO_JOIN;
            }
            TLVList tlv = (TLVList) context.get("REQUEST_ICC_DATA");
            assertNotNull(tlv, "invalid.request", "Error, TLVList cannot be null");
            String amount = tlv.getString(EmvConstants.AMOUNT_TAG);
            String currency = tlv.getString(EmvConstants.CURRENCY_CODE_TAG);
            assertNotNull(amount, "invalid.request", "Error, EMV amount cannot be null");
            assertNotNull(currency, "invalid.request", "Error, EMV currency cannot be null");
            currency = getCurrencyCodeFromTLV(currency);

            ISOMsg isoMsg = (ISOMsg) context.get("REQUEST");
            ISOAmount isoAmount = (ISOAmount) isoMsg.getComponent(4);
            // The EMV amount is converted using the decimal places of its currency, so both sides
            // are compared as MoneyAmount values.
            MoneyAmount tlvMoneyAmount = MoneyAmount.of(Integer.parseInt(currency),
                    ISOCurrency.parseFromISO87String(amount, currency));
            MoneyAmount moneyAmount = MoneyAmount.of(isoAmount.getCurrencyCode(), isoAmount.getAmount());
            if (!tlvMoneyAmount.equals(moneyAmount)) {
                throw new BLException("invalid.request", getErrorMessage(tlvMoneyAmount, moneyAmount));
            }
        } catch (BLException e) {
            context.log(e);
            context.put("ALERT", new Alert(
                    this.getClass().getName(),
                    AlertCode.J03034,
                    e.getDetail()
            ));
        }

        return PREPARED | NO_JOIN;
    }

    /**
     * A four-digit EMV currency code with a leading zero is cut to three digits, so '0123' becomes
     * '123'. Any other value, such as '123' or '1123', is returned unchanged.
     */
    private String getCurrencyCodeFromTLV(String tlv) {
        return (tlv.length() == 4 && "0".equals(tlv.substring(0, 1))) //It must contain only three digits
                ? tlv.substring(1)
                : tlv;
    }

    private boolean isTransactionDeferred(Context context) {
        return TransactionChannelHelper.isDeferred((ISOMsg) context.get("REQUEST"));
    }

    private String getErrorMessage(MoneyAmount tlv, MoneyAmount iso){
        return "Error to verify amount and currency, EMV: " + tlv + ", ISOMsg: " + iso;
    }
}
