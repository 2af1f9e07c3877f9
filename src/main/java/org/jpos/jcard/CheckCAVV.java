/*
 * Rejects e-commerce requests based on the first byte of subfield 5 of the additional POS data.
 * With value 7 the request must carry a CAVV result and a CVV2 value, and with value 8 it is
 * refused outright. Each rejection is a BLException carrying the result code, and the context is
 * not changed. Requests that pass return PREPARED | NO_JOIN.
 */
package org.jpos.jcard;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jpos.cmf.CMFField;
import org.jpos.core.SimpleConfiguration;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

/**
 *This class performs CAVV check with the goal of determining if the CAVV verification has been succesful.
 */
public class CheckCAVV extends JCardTxnSupport {

    public CheckCAVV() {
        cfg = new SimpleConfiguration();
    }

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {

        ISOMsg msg = (ISOMsg) ctx.get("REQUEST");

        ISOMsg additionalPOSInformation = (ISOMsg) msg.getComponent(CMFField.ADD_POS.value());
        String additionalResponseData = msg.getString(CMFField.ADD_RESP_DATA.value());
        String visaPrivateUse= msg.getString(CMFField.VISA_PRIV.value());

        // When ADD_POS is absent the indicator falls back to -128, which matches neither 7 nor 8,
        // so every check below is skipped.
        byte elecCommPaymentIndicator = Optional.ofNullable(additionalPOSInformation)
                .map(addPos -> addPos.getBytes(5))
                .map(arr -> arr[0])
                .orElse((byte) -128);

        // StringUtils.substring tolerates null and short input: a null field yields null and "AB0"
        // yields "0", and neither equals "00".
        String authMethod = StringUtils.substring(visaPrivateUse,2,4);
        if (Byte.parseByte("07") == elecCommPaymentIndicator && StringUtils.equals("0", additionalResponseData) && StringUtils.equals("00", authMethod)) {
            ctx.log("E-Commerce Authorization - CAVV not present");
            throw new BLException("cavv.not.present", authMethod);
        }

        String cvv2Value = msg.getString(CMFField.CMF_CARD_VERIFICATION_DATA.value());

        // With indicator 7 this runs only after the CAVV check has passed; a presence indicator of
        // "9" fails even when a CVV2 value is sent.
        if (Byte.parseByte("07") == elecCommPaymentIndicator && (StringUtils.isBlank(cvv2Value) || isCVV2Omitted(msg))) {
            ctx.log("E-Commerce Authorization - CVV2 not present");
            throw new BLException("cvv2.omitted", cvv2Value);
        }

        if (Byte.parseByte("08") == elecCommPaymentIndicator) {
            ctx.log("E-Commerce Authorization - Non secure transaction");
            throw new BLException("cavv.non.secure", "");
        }

        return PREPARED | NO_JOIN;
    }

    private boolean isCVV2Omitted(ISOMsg m) {
        return "9".equals(m.getString(CMFField.CVV2_PRESENCE_INDICATOR.value()));
    }
}
