/*
 * Turns a hexadecimal cryptogram version number into MChip cryptogram settings. Bit 1 decides
 * whether counters are added to the ARQC input, and bits 2 and 3 choose the session key
 * derivation. Master key derivation and the ARPC method are fixed. An unsupported version sends an
 * alert and stops construction.
 */
package org.jpos.jcard.emv;

import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.notification.helper.ELKNotificationHelper;
import org.jpos.security.ARPCMethod;
import org.jpos.security.MKDMethod;
import org.jpos.security.SKDMethod;

public class CryptogramMCHIP implements CryptogramSpec {

    private final CVNMCDataBuilder dataBuilder;
    private final SKDMethod skdMethod;

    public static final String VERSION_NOT_SUPPORTED = "Cryptogram version not supported";

    public CryptogramMCHIP(String cryptogramVersionNumber) {
        // The version is parsed as hex and narrowed to a byte; input that is not hex throws
        // NumberFormatException before any alert is sent.
        byte data = (byte) Integer.parseInt(cryptogramVersionNumber, 16);

        boolean includeCounters = ((data & 0x01) == 0x01); //Bit 1
        dataBuilder = new CVNMCDataBuilder(includeCounters);

        // A right shift by one and a 0x03 mask isolate bits 2 and 3. For example, "14" (0x14)
        // leaves bit 1 clear, so counters are excluded, and gives 0x0A & 3 = 2, which selects
        // EMV_CSKD.
        if (((data >> 1) & 0x03) == 0) { //Bit 3 & 2
            skdMethod = SKDMethod.MCHIP;
        } else if (((data >> 1) & 0x03) == 2) {
            skdMethod = SKDMethod.EMV_CSKD;
        } else {
            // Field values 1 and 3 send the alert and then throw.
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03036));
            throw new RuntimeException(VERSION_NOT_SUPPORTED);
        }
    }

    @Override
    public MKDMethod getMkdMethod() {
        return MKDMethod.OPTION_A;
    }

    @Override
    public SKDMethod getSkdMethod() {
        return skdMethod;
    }

    @Override
    public ARPCMethod getArpcMethod() {
        return ARPCMethod.METHOD_1;
    }

    @Override
    public CryptogramDataBuilder getDataBuilder() {
        return dataBuilder;
    }
}
