/*
 * Reads the five-byte Terminal Verification Results from EMV tag 95 and raises an alert for three
 * conditions. These are bit 6 of the first byte, bit 7 of the third byte, or bit 3 of the third
 * byte when the request has no PIN in field 52. The check runs only when CHECK_ICC_RESULT is
 * SUCCESS. A missing or wrong-length value, and each condition found, is logged and stored as an
 * ALERT with code J03034 without rejecting the transaction.
 */
package org.jpos.jcard.sm;

import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.tlv.TLVList;
import org.jpos.transaction.Context;

public final class CheckEMVTVR extends JCardTxnSupport {

    private static final int TAG = 0x95;

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception{
        try {
            if (isIccResultNotSuccess(ctx)) {
                return PREPARED | NO_JOIN;
            }

            byte[] bytes = getTVR(ctx);
            if (bytes == null || bytes.length != 5){
                throw new BLException("invalid.request", "Invalid tag 95 EMV");
            }

            if (getBit(bytes[0], 6) == 1){
                throw new BLException("invalid.request", "ICC Data missing");
            }

            if (getBit(bytes[2], 7) == 1){
                throw new BLException("invalid.request", "Unrecognized CVM");
            }

            if (getBit(bytes[2], 3) == 1 && !requestHasPIN(ctx)){
                throw new BLException("invalid.request", "Pin is not present when online pin entered true");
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

    private byte[] getTVR(Context ctx) throws BLException {
        TLVList tlvList = (TLVList) ctx.get("REQUEST_ICC_DATA");
        Assertion.assertNotNull(tlvList, "Invalid TLVList null");
        return tlvList.getValue(TAG);
    }

    private boolean isIccResultNotSuccess(Context ctx){
        ValidationResult iccResult = (ValidationResult)ctx.get("CHECK_ICC_RESULT");
        return (ValidationResult.SUCCESS != iccResult);
    }

    private boolean requestHasPIN(Context ctx) throws BLException {
        ISOMsg isoMsg = (ISOMsg) ctx.get("REQUEST");
        Assertion.assertNotNull(isoMsg, "Invalid ISOMsg null");
        return isoMsg.hasField(52);
    }

    /**
     * Bits are numbered 1 to 8 from the least significant, so for 0x20 position 6 gives 1. Sign
     * extension of a negative byte has no effect because only the shifted low bit is kept.
     */
    public byte getBit(byte  b, int pos) {
        return (byte) ((b >> (pos-1)) & 1);
    }
}
