/*
 * Parses hex issuer application data into the cryptogram version, the card verification results
 * and, for the third layout only, the counters. It also picks the CryptogramSpec that later
 * cryptogram work reads. Instances come only from valueOf, which uppercases the input so that the
 * format and version checks match lower-case hex too.
 */
package org.jpos.jcard.emv;

import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.notification.helper.ELKNotificationHelper;
import org.jpos.security.ARPCMethod;
import org.jpos.security.MKDMethod;
import org.jpos.security.SKDMethod;

/**
 * Issuer application data (tag 9F10), in hex: Visa format 0/1/3 ({@code 06 DKI CVN CVR(4)}),
 * Visa format 2 ({@code 1F CVN DKI CVR(5) ...}), otherwise Mastercard ({@code DKI CVN CVR(6) DAC(2) counters(8)})
 */
public class AdvancedIssuerApplicationData {
    private final String data;
    private final String cryptogramVersionNumber;
    private final String cardVerificationResults;
    private final String counters;
    private final CryptogramSpec cryptogramSpec;

    private AdvancedIssuerApplicationData(String data) {
        this.data = data;
        // The first byte alone picks the layout. Every offset counts hex characters, two per byte.
        // Data shorter than the chosen layout needs throws from substring.
        String format = data.substring(0, 2);
        if ("06".equals(format)) {
            // Characters 2-4 hold the key index, which is not kept. The four CVR bytes follow the
            // version.
            cryptogramVersionNumber = data.substring(4, 6);
            cardVerificationResults = data.substring(6, 14);
            counters = null;
            cryptogramSpec = visa(cryptogramVersionNumber);
        } else if ("1F".equals(format)) {
            cryptogramVersionNumber = data.substring(2, 4);
            // The version comes first here, and characters 4-6 hold the key index, so the five CVR
            // bytes start at 6.
            cardVerificationResults = data.substring(6, 16);
            counters = null;
            cryptogramSpec = visa(cryptogramVersionNumber);
        } else {
            cryptogramVersionNumber = data.substring(2, 4);
            cardVerificationResults = data.substring(4, 16);
            // The counters are the eight bytes after the two bytes at characters 16-20. They are
            // kept only when the data reaches 36 characters; shorter data gives null.
            counters = data.length() >= 36 ? data.substring(20, 36) : null;
            cryptogramSpec = new CryptogramMCHIP(cryptogramVersionNumber);
        }
    }

    public static AdvancedIssuerApplicationData valueOf(String hexIad) {
        return new AdvancedIssuerApplicationData(hexIad.toUpperCase());
    }

    private static CryptogramSpec visa(String cvn) {
        // Only versions 0A, 12 and 22 are accepted. Any other sends an alert and then throws a
        // RuntimeException, so valueOf fails for such data.
        switch (cvn) {
            case "0A":
                return spec(SKDMethod.VSDC, ARPCMethod.METHOD_1, new CVN10DataBuilder());
            case "12":
                return spec(SKDMethod.EMV_CSKD, ARPCMethod.METHOD_2, new CVN18DataBuilder());
            case "22":
                return spec(SKDMethod.EMV_CSKD, ARPCMethod.METHOD_2, new CVN22DataBuilder());
            default:
                ELKNotificationHelper.send(new Alert(AdvancedIssuerApplicationData.class.getName(), AlertCode.J03036));
                throw new RuntimeException(CryptogramMCHIP.VERSION_NOT_SUPPORTED);
        }
    }

    private static CryptogramSpec spec(SKDMethod skd, ARPCMethod arpc, CryptogramDataBuilder builder) {
        return new CryptogramSpec() {
            // Every spec from the visa method uses master key option A. Only the session key
            // method, the ARPC method and the data builder vary by version.
            public MKDMethod getMkdMethod() { return MKDMethod.OPTION_A; }
            public SKDMethod getSkdMethod() { return skd; }
            public ARPCMethod getArpcMethod() { return arpc; }
            public CryptogramDataBuilder getDataBuilder() { return builder; }
        };
    }

    public String getData() {
        return data;
    }

    public CryptogramSpec getCryptogramSpec() {
        return cryptogramSpec;
    }

    public String getCryptogramVersionNumber() {
        return cryptogramVersionNumber;
    }

    public String getCardVerificationResults() {
        return cardVerificationResults;
    }

    public String getCounters() {
        return counters;
    }
}
