/*
 * Extends the CVN 10 builder so that the IAD counters can be appended after the base ARQC input,
 * and uses four-character default response codes.
 */
package org.jpos.jcard.emv;

import org.jpos.tlv.TLVList;

/**
 * MChip CVN builder class
 *
 */
public class CVNMCDataBuilder extends CVN10DataBuilder {

    private final boolean includeCounters;

    public CVNMCDataBuilder(boolean includeCounters ) {
        this.includeCounters = includeCounters;
    }

    @Override
    public String buildARQCRequest(TLVList data, AdvancedIssuerApplicationData iad) {
        // When counters are included, a base input "X" and counters "C" give "XC"; otherwise the
        // base input is returned unchanged.
        if (includeCounters) {
            return String.join("", super.buildARQCRequest(data, iad), iad.getCounters());
        } else {
            return super.buildARQCRequest(data, iad);
        }
    }

    @Override
    public String[] defaultARPCRequest(boolean success) {
        return new String[] {success ? "0012" : "9900"};
    }
}
