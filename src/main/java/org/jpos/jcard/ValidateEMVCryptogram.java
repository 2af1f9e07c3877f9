/*
 * For requests carrying ICC data in field 55, checks the country code and amount tags against the
 * original tranlog's acquirer country and settlement amount. Each field gets a success or fail
 * status, stored on the current tranlog as JSON and in the context under EMV_VALIDATIONS. A
 * mismatch never aborts; it only records fail with a detail message.
 */
package org.jpos.jcard;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;

import org.jpos.ee.BLException;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISOCurrency;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.jcard.emv.EmvConstants;
import org.jpos.jcard.pojo.EmvValidations;
import org.jpos.jcard.pojo.FieldInfo;
import org.jpos.tlv.TLVList;
import org.jpos.transaction.Context;

public class ValidateEMVCryptogram extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        TranLog original = (TranLog) ctx.get("ORIGINAL_TRANLOG");
        TranLog tranlog = (TranLog) ctx.get("TRANLOG");
        ISOMsg request = (ISOMsg) ctx.get("REQUEST");
        // This check precedes the assertions, so a missing original tranlog is an error only when
        // ICC data is present. This path also omits NO_JOIN.
        if (!request.hasField(55)) {
            return PREPARED;
        }
        assertNotNull(original, "sys.error.txn", "FindOriginal: ORIGINAL TRANLOG not present");
        assertNotNull(tranlog, "sys.error.txn", "FindOriginal: ACTUAL TRANLOG not present");

        EmvValidations emvValidations = new EmvValidations();
        // Malformed hex or TLV data ends the transaction with invalid.request through getEMVData.
        TLVList tlv = getEMVData(request.getString(55));

        ObjectNode emvValidationsObject =  checkEmvValidations(emvValidations, tlv, original);

        tranlog.setEmvValidations(emvValidationsObject);
        ctx.put("EMV_VALIDATIONS", emvValidations);
        return PREPARED | NO_JOIN | READONLY;
    }

    private ObjectNode checkEmvValidations(EmvValidations emvValidations, TLVList tlv, TranLog original)
      throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();

        String terminalCountryCode = tlv.getString(EmvConstants.COUNTRY_CODE_TAG);
        String amount = tlv.getString(EmvConstants.AMOUNT_TAG);

        checkAmount(emvValidations, original, amount);
        checkTerminalCountryCode(emvValidations, original, terminalCountryCode);

        // The POJO is turned into a tree, written out as JSON text and read back so that the
        // result is an ObjectNode.
        return mapper.readValue(String.valueOf(mapper.valueToTree(emvValidations)), ObjectNode.class);
    }

    private void checkTerminalCountryCode(EmvValidations emvValidations, TranLog original,
      String terminalCountryCode) {

        FieldInfo fieldInfo = new FieldInfo();

        // Leading zeros are stripped from both sides before comparing, so "0840" equals "840". A
        // missing tag yields -1 and therefore fails.
        int countryCodeComparison = terminalCountryCode == null ? -1 : ISOUtil.zeroUnPad(terminalCountryCode).
          compareTo(ISOUtil.zeroUnPad(original.getAcquirerCountryCode()));

        if (countryCodeComparison != 0) {
            fieldInfo.setStatus("fail");
            fieldInfo.setDetail(String.format("Expected country code: %s, found: %s)",
              original.getAcquirerCountryCode(), terminalCountryCode));
        } else {
            fieldInfo.setStatus("success");
        }
        emvValidations.setFieldData("country_code", fieldInfo);
    }

    private void checkAmount(EmvValidations emvValidations, TranLog original, String tlvAmount) {
        // The tag is parsed using the decimals of the original's settlement currency. For example,
        // "000000001050" with a two-decimal currency gives 10.50, and compareTo then ignores
        // scale, so it matches 10.5. A missing tag or settlement amount yields null and fails.
        BigDecimal amount = tlvAmount == null || original.getSettlementAmount() == null ? null
          : ISOCurrency.parseFromISO87String(tlvAmount, original.getSettlementCurrencyCode());

        FieldInfo fieldInfo = new FieldInfo();

        if (amount == null || amount.compareTo(original.getSettlementAmount()) != 0) {
            fieldInfo.setStatus("fail");
            fieldInfo.setDetail(String.format("Expected amount: %s, found: %s)",
              original.getSettlementAmount(), amount));
        } else {
            fieldInfo.setStatus("success");
        }
        emvValidations.setFieldData("amount", fieldInfo);
    }

    /**
     * Hex decoding and TLV unpacking both fall under one catch, so any failure becomes
     * invalid.request "Invalid ICC data".
     */
    private  TLVList getEMVData(String data) throws BLException {
        TLVList tlv = new TLVList();
        try {
            tlv.unpack(ISOUtil.hex2byte(data));
        } catch (Exception e) {
            throw new BLException("invalid.request", "Invalid ICC data");
        }
        return tlv;
    }
}
