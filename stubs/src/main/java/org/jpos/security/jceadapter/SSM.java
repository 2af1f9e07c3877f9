// Stand-in for org.jpos.security.jceadapter.SSM (jPOS), written from this project's callers.
package org.jpos.security.jceadapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.jpos.iso.ISOUtil;
import org.jpos.security.ARPCMethod;
import org.jpos.security.MKDMethod;
import org.jpos.security.SKDMethod;
import org.jpos.security.SMAdapter;
import org.jpos.security.SMException;
import org.jpos.security.SecureDESKey;
import org.jpos.security.SecureKey;

/** Software security module on the JDK's JCE (DES / Triple-DES, SHA-1); keys are held in clear. */
public class SSM implements SMAdapter {
    private final SecureRandom random = new SecureRandom();

    public byte[] SHA(String data) throws SMException {
        try {
            return MessageDigest.getInstance("SHA").digest(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new SMException(e);
        }
    }

    /** The map (null values left out) serialised and encrypted under the key: IV || 3DES-CBC-PKCS5. */
    public byte[] customEncryptMap(SecureKey key, Map<String, String> map) throws SMException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            for (Map.Entry<String, String> e : map.entrySet()) {
                if (e.getValue() != null) {
                    out.writeUTF(e.getKey());
                    out.writeUTF(e.getValue());
                }
            }
            byte[] iv = new byte[8];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, des3(key.getKeyBytes()), new IvParameterSpec(iv));
            return ArrayUtils.addAll(iv, c.doFinal(bos.toByteArray()));
        } catch (IOException | GeneralSecurityException e) {
            throw new SMException(e);
        }
    }

    public Map<String, String> customDecryptMap(SecureKey key, byte[] data) throws SMException {
        try {
            Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, des3(key.getKeyBytes()), new IvParameterSpec(data, 0, 8));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(c.doFinal(data, 8, data.length - 8)));
            Map<String, String> map = new HashMap<>();
            while (in.available() > 0)
                map.put(in.readUTF(), in.readUTF());
            return map;
        } catch (IOException | GeneralSecurityException e) {
            throw new SMException(e);
        }
    }

    /** ARQC = ISO 9797-1 MAC algorithm 3 over the data as given, zero-padded (the caller adds any '80' marker). */
    @Override
    public boolean verifyARQC(MKDMethod mkdm, SKDMethod skdm, SecureDESKey imkac, String accountNo, String accntSeqNo,
                              byte[] arqc, byte[] atc, byte[] upn, byte[] txnData) throws SMException {
        // The mkdm argument is ignored here and in generateARPC: the ICC master key is always
        // derived by option A, whereas jPOS's SSM picks the derivation from mkdm.
        byte[] sk = sessionKey(skdm, iccMasterKey(imkac, accountNo, accntSeqNo), atc, upn);
        return Arrays.equals(arqc, mac(sk, pad(txnData, false)));
    }

    @Override
    public byte[] generateARPC(MKDMethod mkdm, SKDMethod skdm, SecureDESKey imkac, String accountNo, String accntSeqNo,
                               byte[] arqc, byte[] atc, byte[] upn, ARPCMethod arpcMethod, byte[] arc, byte[] propAuthData)
            throws SMException {
        byte[] sk = sessionKey(skdm, iccMasterKey(imkac, accountNo, accntSeqNo), atc, upn);
        if (arpcMethod == ARPCMethod.METHOD_1)
            return crypt(Cipher.ENCRYPT_MODE, sk, xor(arqc, Arrays.copyOf(arc, 8)));
        byte[] data = ArrayUtils.addAll(ArrayUtils.addAll(arqc, arc), propAuthData);
        return Arrays.copyOf(mac(sk, pad(data, true)), 4);
    }

    /** Visa CVV / CVV2 (service code 000) / iCVV (999). */
    public String calculateCVV(String pan, SecureDESKey cvk, String exp, String serviceCode) throws SMException {
        String s = pan + exp + serviceCode;
        byte[] b = ISOUtil.hex2byte(s + "0".repeat(32 - s.length()));
        byte[] k = cvk.getKeyBytes();
        byte[] r = crypt(Cipher.ENCRYPT_MODE, Arrays.copyOf(k, 8), Arrays.copyOf(b, 8));
        return decimalize(crypt(Cipher.ENCRYPT_MODE, k, xor(r, Arrays.copyOfRange(b, 8, 16))), 3);
    }

    /** Visa PVV of the PIN under the PVK pair. */
    public String calculatePVV(String pan, SecureDESKey pvk, int pvki, String pin) throws SMException {
        String tsp = pan.substring(pan.length() - 12, pan.length() - 1) + pvki + pin.substring(0, 4);
        return decimalize(crypt(Cipher.ENCRYPT_MODE, pvk.getKeyBytes(), ISOUtil.hex2byte(tsp)), 4);
    }

    /** ISO 9564 format 0 PIN block encrypted under the PEK. */
    public byte[] encryptPIN(String pin, String pan, SecureDESKey pek) throws SMException {
        byte[] field = ISOUtil.hex2byte(String.format("0%X%sFFFFFFFFFFFFFF", pin.length(), pin).substring(0, 16));
        return crypt(Cipher.ENCRYPT_MODE, pek.getKeyBytes(), xor(field, panField(pan)));
    }

    public String decryptPIN(byte[] pinBlock, String pan, SecureDESKey pek) throws SMException {
        String f = ISOUtil.hexString(xor(crypt(Cipher.DECRYPT_MODE, pek.getKeyBytes(), pinBlock), panField(pan)));
        return f.substring(2, 2 + Integer.parseInt(f.substring(1, 2), 16));
    }

    /** Key check value: the key encrypting a zero block, first three bytes. */
    public String checkValue(SecureDESKey key) throws SMException {
        return ISOUtil.hexString(crypt(Cipher.ENCRYPT_MODE, key.getKeyBytes(), new byte[8])).substring(0, 6);
    }

    /** EMV option A: Y = rightmost 16 digits of PAN || PSN; MK = 3DES(Y) || 3DES(Y xor FF..FF). */
    private static byte[] iccMasterKey(SecureDESKey imk, String pan, String psn) throws SMException {
        String s = pan + (psn != null ? psn : "00");
        s = "0".repeat(Math.max(0, 16 - s.length())) + s;
        byte[] y = ISOUtil.hex2byte(s.substring(s.length() - 16));
        byte[] ff = new byte[8];
        Arrays.fill(ff, (byte) 0xFF);
        return ArrayUtils.addAll(crypt(Cipher.ENCRYPT_MODE, imk.getKeyBytes(), y), crypt(Cipher.ENCRYPT_MODE, imk.getKeyBytes(), xor(y, ff)));
    }

    private static byte[] sessionKey(SKDMethod skdm, byte[] mk, byte[] atc, byte[] upn) throws SMException {
        if (skdm == SKDMethod.VSDC)
            return mk;
        byte[] l = new byte[8];
        System.arraycopy(atc, 0, l, 0, 2);
        if (skdm == SKDMethod.MCHIP)
            System.arraycopy(upn, 0, l, 4, 4);
        byte[] r = l.clone();
        l[2] = (byte) 0xF0;
        r[2] = (byte) 0x0F;
        return ArrayUtils.addAll(crypt(Cipher.ENCRYPT_MODE, mk, l), crypt(Cipher.ENCRYPT_MODE, mk, r));
    }

    /** ISO 9797-1 MAC algorithm 3: DES-CBC under the left half, last block decrypted right, encrypted left. */
    private static byte[] mac(byte[] key, byte[] data) throws SMException {
        byte[] kl = Arrays.copyOf(key, 8);
        byte[] h = crypt(Cipher.ENCRYPT_MODE, kl, data);
        h = Arrays.copyOfRange(h, h.length - 8, h.length);
        return crypt(Cipher.ENCRYPT_MODE, kl, crypt(Cipher.DECRYPT_MODE, Arrays.copyOfRange(key, 8, 16), h));
    }

    /** Triple-DES CBC with a zero IV (ECB for one block); an 8-byte key gives single DES. */
    private static byte[] crypt(int mode, byte[] key, byte[] data) throws SMException {
        try {
            Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
            c.init(mode, des3(key), new IvParameterSpec(new byte[8]));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new SMException(e);
        }
    }

    private static SecretKeySpec des3(byte[] k) {
        byte[] k24 = new byte[24];
        for (int i = 0; i < 24; i++)
            k24[i] = k[(k.length == 24 ? i : i % 16) % k.length];
        return new SecretKeySpec(k24, "DESede");
    }

    private static byte[] pad(byte[] data, boolean method2) {
        int n = method2 ? data.length + 1 : data.length;
        byte[] b = Arrays.copyOf(data, (n + 7) / 8 * 8);
        if (method2)
            b[data.length] = (byte) 0x80;
        return b;
    }

    private static byte[] panField(String pan) {
        return ISOUtil.hex2byte("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
    }

    private static String decimalize(byte[] b, int n) {
        String h = ISOUtil.hexString(b);
        StringBuilder sb = new StringBuilder();
        for (char c : h.toCharArray())
            if (Character.isDigit(c))
                sb.append(c);
        for (char c : h.toCharArray())
            if (!Character.isDigit(c))
                sb.append(Character.digit(c, 16) - 10);
        return sb.substring(0, n);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++)
            r[i] = (byte) (a[i] ^ b[i]);
        return r;
    }
}
