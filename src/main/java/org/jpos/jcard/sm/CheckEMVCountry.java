/*
 * Checks that the country code in the card's EMV data matches ISO field 19 of the request. It
 * skips the check when either field 19 or field 55 is absent. The TLVList is read from
 * REQUEST_ICC_DATA, which an earlier step fills. Both expected and unexpected failures become an
 * ALERT with code J03034, and the method still returns PREPARED | NO_JOIN, so a mismatch does not
 * reject the transaction here.
 */
package org.jpos.jcard.sm;

import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.emv.EmvConstants;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.tlv.TLVList;
import org.jpos.transaction.Context;

public class CheckEMVCountry extends JCardTxnSupport {

    private static final String MISSING_FIELD_55 = "Missing field 55";
    private static final String DIFFERENT_COUNTRIES_ERROR = "Countries are different";
    private static final String MISSING_EMV_COUNTRY_FROM_TLVLIST = "Missing EMV country from TLVList";
    private static final String MISSING_ISOMSG_COUNTRY_FROM_REQUEST = "Missing ISOMsg country from field 19";
    private static final String MISSING_REQUEST = "MISSING REQUEST FROM CONTEXT";

    @Override
    protected int doPrepare(long id, Context context) throws BLException {

        try {
            assertNotNull(context.get("REQUEST"),
                    "invalid.request",
                    MISSING_REQUEST);

            ISOMsg message = (ISOMsg) context.get("REQUEST");

            if (!message.hasField(19)) {
                return PREPARED | NO_JOIN;
            }

            if (!message.hasField(55)) {
                return PREPARED | NO_JOIN;
            }

            TLVList tlvList = (TLVList) context.get("REQUEST_ICC_DATA");
            assertNotNull(tlvList.getString(EmvConstants.COUNTRY_CODE_TAG), "invalid.request", MISSING_EMV_COUNTRY_FROM_TLVLIST);
            // The first character is always dropped, so an EMV value '0123' is compared as '123'
            // against field 19.
            String countryField55 = tlvList.getString(EmvConstants.COUNTRY_CODE_TAG).substring(1);

            String countryField19 = message.getString(19);
            assertNotNull(countryField19, "invalid.request", MISSING_ISOMSG_COUNTRY_FROM_REQUEST);

            if (!countryField19.equals(countryField55)) {
                throw new BLException("invalid.request", DIFFERENT_COUNTRIES_ERROR);
            }
        } catch (BLException e) {
            context.log(e);
            sendAlert(context, e.getDetail());
        } catch (Exception e) {
            context.log(e);
            sendAlert(context, "Uncontrolled Error");
        }
        return PREPARED | NO_JOIN;
    }

    private void sendAlert(Context context, String msg) {
        context.put("ALERT", new Alert(
                this.getClass().getName(),
                AlertCode.J03034,
                msg));
    }

}
