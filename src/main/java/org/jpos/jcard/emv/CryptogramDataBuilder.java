package org.jpos.jcard.emv;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jpos.tlv.TLVList;

/**
 * Builds the data (hex) the ARQC is computed over, and the data and response of the ARPC, for a cryptogram version
 */
public interface CryptogramDataBuilder {
    String buildARQCRequest(TLVList data, AdvancedIssuerApplicationData iad);

    String buildARPCRequest(String... data);

    String buildARPCResponse(String cryptogram, String... data);

    String[] defaultARPCRequest(boolean success);

    /**
     * @return the values (hex) of the EMV minimum set of data elements, in order
     */
    static List<String> minimumSetOfDataElement(TLVList data) {
        return Arrays.asList(
            data.getString(EmvConstants.AMOUNT_TAG),
            Optional.ofNullable(data.getString(EmvConstants.AMOUNT_OTHER_TAG)).orElse(EmvConstants.AMOUNT_OTHER_DEFAULT),
            data.getString(EmvConstants.COUNTRY_CODE_TAG),
            data.getString(EmvConstants.TERMINAL_VERIFICATION_RESULT_TAG),
            data.getString(EmvConstants.CURRENCY_CODE_TAG),
            data.getString(EmvConstants.TRANSACTION_DATE_TAG),
            data.getString(EmvConstants.TRANSACTION_TYPE_TAG),
            data.getString(EmvConstants.UNPREDICTABLE_NUMBER_TAG),
            data.getString(EmvConstants.APP_INTERCHANGE_PROFILE_TAG),
            data.getString(EmvConstants.ATC_TAG));
    }
}
