// Stand-in for org.jpos.iso.PosDataCode (jPOS), written from this project's callers.
package org.jpos.iso;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * CMF field 22, 16 bytes: four big-endian 4-byte bit masks, at offset 0 the reading methods,
 * 4 the verification methods, 8 the POS environments, 12 the security characteristics.
 */
public class PosDataCode {
    public enum ReadingMethod implements PosFlags.Flag {
        UNKNOWN(1), CONTACTLESS(1 << 1), PHYSICAL(1 << 2), MAGNETIC_STRIPE(1 << 3), ICC(1 << 4),
        DATA_ON_FILE(1 << 5), FALLBACK(1 << 6), BARCODE(1 << 7);
        private final int v;
        ReadingMethod(int v) { this.v = v; }
        public int intValue() { return v; }
        public int getOffset() { return 0; }
    }
    public enum VerificationMethod implements PosFlags.Flag {
        UNKNOWN(1), NONE(1 << 1), MANUAL_SIGNATURE(1 << 2), ONLINE_PIN(1 << 3), OFFLINE_PIN(1 << 4),
        ON_CARD_BIOMETRIC(1 << 5), ON_DEVICE_VERIFICATION(1 << 6);
        private final int v;
        VerificationMethod(int v) { this.v = v; }
        public int intValue() { return v; }
        public int getOffset() { return 4; }
    }
    public enum POSEnvironment implements PosFlags.Flag {
        UNKNOWN(1), ATTENDED(1 << 1), UNATTENDED(1 << 2), MOTO(1 << 3), E_COMMERCE(1 << 4), RECURRING(1 << 5),
        INSTALLMENT(1 << 6), ATM_ON_BANK(1 << 7), ATM_OFF_BANK(1 << 8), DEFERRED(1 << 9);
        private final int v;
        POSEnvironment(int v) { this.v = v; }
        public int intValue() { return v; }
        public int getOffset() { return 8; }
    }
    public enum SecurityCharacteristic implements PosFlags.Flag {
        UNKNOWN(1), PRIVATE_NETWORK(1 << 1), OPEN_NETWORK(1 << 2), CHANNEL_ENCRYPTION(1 << 3),
        END_TO_END_ENCRYPTION(1 << 4), CARDHOLDER_AUTHENTICATED(1 << 5), MERCHANT_AUTHENTICATED(1 << 6);
        private final int v;
        SecurityCharacteristic(int v) { this.v = v; }
        public int intValue() { return v; }
        public int getOffset() { return 12; }
    }

    private final byte[] b;

    private PosDataCode(byte[] b) {
        this.b = Arrays.copyOf(b, 16);
    }
    public static PosDataCode valueOf(byte[] b) {
        return new PosDataCode(b);
    }
    public byte[] getBytes() {
        return b.clone();
    }

    private int group(int offset) {
        return ByteBuffer.wrap(b, offset, 4).getInt();
    }
    private boolean has(PosFlags.Flag f) {
        return (group(f.getOffset()) & f.intValue()) == f.intValue();
    }
    public boolean hasReadingMethods(int mask) {
        return (group(0) & mask) == mask;
    }
    public boolean hasReadingMethod(ReadingMethod f) { return has(f); }
    public boolean hasVerificationMethod(VerificationMethod f) { return has(f); }
    public boolean hasPosEnvironment(POSEnvironment f) { return has(f); }
    public boolean hasSecurityCharacteristic(SecurityCharacteristic f) { return has(f); }

    public void setPOSEnvironments(boolean on, POSEnvironment... envs) {
        int g = group(8);
        for (POSEnvironment e : envs)
            g = on ? g | e.intValue() : g & ~e.intValue();
        ByteBuffer.wrap(b, 8, 4).putInt(g);
    }

    public boolean isEMV() {
        return has(ReadingMethod.ICC) || has(ReadingMethod.CONTACTLESS);
    }
    public boolean isSwiped() {
        return has(ReadingMethod.MAGNETIC_STRIPE);
    }
    public boolean isManualEntry() {
        return has(ReadingMethod.PHYSICAL);
    }
    public boolean isECommerce() {
        return has(POSEnvironment.E_COMMERCE);
    }
    public boolean isCardNotPresent() {
        return has(POSEnvironment.E_COMMERCE) || has(POSEnvironment.MOTO) || has(POSEnvironment.RECURRING);
    }
}
