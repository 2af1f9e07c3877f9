/*
 * Compares the transaction type in EMV tag 9C of the card data with PCODE_TXN_TYPE from the
 * context, and runs only when CHECK_ICC_RESULT is SUCCESS. A mismatch is logged and stored as an
 * ALERT with code J03034. doPrepare still returns PREPARED | NO_JOIN, so the transaction is not
 * rejected here.
 */
package org.jpos.jcard.sm;

import org.jpos.ee.BLException;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.tlv.TLVList;
import org.jpos.transaction.Context;

public final class CheckEMVTransactionType extends JCardTxnSupport {

    private static final int TAG = 0x9c;

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception{
        try {
            if (isIccResultNotSuccess(ctx)){
                return PREPARED | NO_JOIN;
            }
            String transactionType = getTransactionType(ctx);
            String tlvTransactionType = getTlvTransactionType(ctx);
            // The two values are compared as exact strings with no padding or case change, so '0'
            // and '00' differ.
            if (!transactionType.equals(tlvTransactionType)){
                throw new BLException("invalid.request",
                        "Error verifying emv transaction type, EMV '" + tlvTransactionType + "', ISOMsg '" + transactionType + "'");
            }
        } catch (BLException ex) {
            ctx.log(ex);
            ctx.put("ALERT", new Alert(
                    this.getClass().getName(),
                    AlertCode.J03034,
                    ex.getDetail()
            ));
        }
        return PREPARED | NO_JOIN;
    }

    private boolean isIccResultNotSuccess(Context ctx){
        ValidationResult iccResult = (ValidationResult)ctx.get("CHECK_ICC_RESULT");
        return (ValidationResult.SUCCESS != iccResult);
    }


    private String getTransactionType(Context ctx) throws BLException {
        // Read from the context as an earlier step stored it; a null value stops the check before
        // the comparison.
        String transactionType = ctx.getString("PCODE_TXN_TYPE");
        Assertion.assertNotNull(transactionType, "Invalid transaction type null");
        return transactionType;
    }

    private String getTlvTransactionType(Context ctx) throws BLException {
        TLVList tlvList = (TLVList) ctx.get("REQUEST_ICC_DATA");
        Assertion.assertNotNull(tlvList, "Invalid TLVList null");
        String tlvTransactionType = tlvList.getString(TAG);
        Assertion.assertNotNull(tlvTransactionType, "Invalid TLVList transaction type null");
        return tlvTransactionType;
    }
}
