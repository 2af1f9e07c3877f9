/*
 * Assembles the strings used for CVN 10 cryptograms: the ARQC input from TLV data plus card
 * verification results, and ARPC data built from a response code passed as the first varargs
 * element.
 */
package org.jpos.jcard.emv;

import org.jpos.tlv.TLVList;

/**
 * CVN 10 builder class
 *
 */
public class CVN10DataBuilder implements CryptogramDataBuilder {
    /**
     * Needs at least one data element; for example, cryptogram "AB12" and code "00" give "AB1200".
     */
    public String buildARPCResponse(String cryptogram, String ...  data) {
        String arc = data[0];
        return String.join("", cryptogram, arc);
    }

    public String buildARPCRequest( String ... data ) {
        String arc = data[0];
        return arc;
    }

    /**
     * Returns a single-element array, which is the shape buildARPCRequest reads from: "00" on
     * success, "99" otherwise.
     */
    public String[] defaultARPCRequest(boolean success) {
        return new String[] {success ? "00" : "99"};
    }

    public String buildARQCRequest(TLVList data, AdvancedIssuerApplicationData iad) {
        StringBuilder sb = new StringBuilder();
        // Appends the minimum data elements in the order the returned collection streams them,
        // before the card verification results.
        CryptogramDataBuilder.minimumSetOfDataElement(data).stream().forEach(sb::append);
        sb.append(iad.getCardVerificationResults());
        return sb.toString();
    }
}
