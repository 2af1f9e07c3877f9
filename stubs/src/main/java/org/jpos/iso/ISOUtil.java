// Stand-in for org.jpos.iso.ISOUtil (jPOS), written from this project's callers.
package org.jpos.iso;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ISOUtil {
    public static final Charset CHARSET = StandardCharsets.ISO_8859_1;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static String zeropad(String s, int len) throws ISOException {
        if (s.length() > len)
            throw new ISOException("invalid len " + s.length() + "/" + len);
        return "0".repeat(len - s.length()) + s;
    }
    public static String zeropad(long l, int len) throws ISOException {
        return zeropad(Long.toString(l), len);
    }
    /** Right-pads with spaces. */
    public static String strpad(String s, int len) {
        return s.length() >= len ? s : s + " ".repeat(len - s.length());
    }
    /** Strips leading zeros ("0032" becomes "32"). */
    public static String zeroUnPad(String s) {
        // For an all-zero input such as "000" this gives "", whereas jPOS zeroUnPad keeps one
        // character and gives "0".
        return s.replaceFirst("^0+", "");
    }
    public static byte[] hex2byte(String s) {
        // An odd-length string drops its last digit here, while jPOS hex2byte pads a leading "0"
        // first, so "ABC" is read as "0ABC".
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
    public static String hexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b)
            sb.append(HEX[(x >> 4) & 0xF]).append(HEX[x & 0xF]);
        return sb.toString();
    }
    /** Masks all but the first 6 and last 4 characters (everything when shorter than 11). */
    public static String protect(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++)
            if (c.length < 11 || i >= 6 && i < c.length - 4)
                c[i] = '_';
        return new String(c);
    }
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
