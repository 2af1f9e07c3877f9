package org.jpos.jcard.emv;

import org.jpos.tlv.TLVList;

/**
 * Visa CVN 18 builder class: ARQC over the minimum set and the whole IAD, ARPC method 2 with the CSU
 */
public class CVN18DataBuilder implements CryptogramDataBuilder {
    public String buildARQCRequest(TLVList data, AdvancedIssuerApplicationData iad) {
        return String.join("", CryptogramDataBuilder.minimumSetOfDataElement(data)) + iad.getData();
    }

    public String buildARPCRequest(String... data) {
        return data[0];
    }

    public String buildARPCResponse(String cryptogram, String... data) {
        return cryptogram + data[0];
    }

    public String[] defaultARPCRequest(boolean success) {
        return new String[] {success ? "00800000" : "00000000"};
    }
}
