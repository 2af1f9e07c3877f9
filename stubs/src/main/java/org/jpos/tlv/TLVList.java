// Stand-in for org.jpos.tlv.TLVList (jPOS), written from this project's callers.
package org.jpos.tlv;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

/** BER-TLV list (EMV field 55): multi-byte tags, short and long (81/82) lengths, 00/FF padding skipped. */
public class TLVList implements Serializable {
    /**
     * One value per tag: a repeated tag in unpack or append overwrites the earlier value in its
     * first position, whereas jPOS TLVList keeps every TLVMsg in a list.
     */
    private final Map<Integer, byte[]> tags = new LinkedHashMap<>();

    public void unpack(byte[] b) throws ISOException {
        try {
            int i = 0;
            while (i < b.length) {
                if (b[i] == 0 || b[i] == (byte) 0xFF) {
                    i++;
                    continue;
                }
                int tag = b[i++] & 0xFF;
                if ((tag & 0x1F) == 0x1F)
                    do {
                        tag = tag << 8 | b[i] & 0xFF;
                    } while ((b[i++] & 0x80) != 0);
                int len = b[i++] & 0xFF;
                if (len == 0x80)
                    throw new ISOException("indefinite length for tag " + Integer.toHexString(tag));
                if (len > 0x80) {
                    int n = len & 0x7F;
                    for (len = 0; n > 0; n--)
                        len = len << 8 | b[i++] & 0xFF;
                }
                if (i + len > b.length)
                    throw new ISOException("invalid length for tag " + Integer.toHexString(tag));
                tags.put(tag, Arrays.copyOfRange(b, i, i += len));
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new ISOException("truncated TLV data", e);
        }
    }

    public byte[] pack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tags.forEach((tag, v) -> {
            for (int s = (32 - Integer.numberOfLeadingZeros(tag) + 7) / 8 - 1; s >= 0; s--)
                out.write(tag >> (8 * s));
            if (v.length > 0xFF)
                out.write(new byte[] { (byte) 0x82, (byte) (v.length >> 8), (byte) v.length }, 0, 3);
            else if (v.length > 0x7F)
                out.write(new byte[] { (byte) 0x81, (byte) v.length }, 0, 2);
            else
                out.write(v.length);
            out.write(v, 0, v.length);
        });
        return out.toByteArray();
    }

    public void append(int tag, String hexValue) {
        tags.put(tag, ISOUtil.hex2byte(hexValue));
    }
    public boolean hasTag(int tag) {
        return tags.containsKey(tag);
    }
    public byte[] getValue(int tag) {
        return tags.get(tag);
    }
    /** The value as hex, null when the tag is absent. */
    public String getString(int tag) {
        byte[] v = tags.get(tag);
        return v != null ? ISOUtil.hexString(v) : null;
    }
}
