// Stand-in for org.jpos.security.excrypt.ExcryptAdapter (jPOS), written from this project's callers.
// The Futurex HSM is a device and is not rebuilt: each Excrypt command is answered in-process, computed by the
// software SSM from the keys the client passes (clear hex test keys, where the device takes keys under its
// master key). No connection is opened and the TLS certificate is not read; host and port only tell whether a
// device is configured: without them every command fails, as with an unreachable device.
package org.jpos.security.excrypt;

import java.io.IOException;
import java.security.SecureRandom;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;
import org.jpos.security.ARPCMethod;
import org.jpos.security.MKDMethod;
import org.jpos.security.SKDMethod;
import org.jpos.security.SMException;
import org.jpos.security.SecureDESKey;
import org.jpos.security.jceadapter.SSM;
import org.jpos.util.Log;
import org.jpos.util.Logger;

public class ExcryptAdapter {
    private final String host;
    private final int port;
    private final boolean trace;
    private final SSM ssm = new SSM();
    private final SecureRandom random = new SecureRandom();
    private Log log = new Log();

    public ExcryptAdapter(String host, int port, String certPath, String certPass, boolean trace) {
        this.host = host;
        this.port = port;
        this.trace = trace;
    }

    public void setLogger(Logger logger, String realm) {
        log = new Log(logger, realm);
    }

    public String echo(String msg) throws ExcryptException {
        return run("ECHO", () -> msg);
    }

    public String calculateCVV(String pan, String exp, String serviceCode, String cvk) throws ExcryptException {
        return run("CVV", () -> ssm.calculateCVV(pan, key(cvk), exp, serviceCode));
    }

    public boolean verifyCVV(String pan, String exp, String serviceCode, String cvv, String cvk) throws ExcryptException {
        return run("CVV", () -> ssm.calculateCVV(pan, key(cvk), exp, serviceCode).equals(cvv));
    }

    /** The device pads the transaction data as SSMClient does for the software SSM. */
    public boolean validateARQC(MKDMethod mkdm, SKDMethod skdm, String mdkAc, String pan, String panSeq, String atc,
                                String txnData, String arqc, String un) throws ExcryptException {
        return run("ARQC", () -> ssm.verifyARQC(mkdm, skdm, key(mdkAc), pan, panSeq, ISOUtil.hex2byte(arqc),
                ISOUtil.hex2byte(atc), un != null ? ISOUtil.hex2byte(un) : null, ISOUtil.hex2byte(txnData + "80000000")));
    }

    public String generateARPC(MKDMethod mkdm, SKDMethod skdm, String mdkAc, String pan, String panSeq, String arqc,
                               String atc, String un, ARPCMethod arpcMethod, String txnDataResponse, String propAuthData)
            throws ExcryptException {
        return run("ARPC", () -> ISOUtil.hexString(ssm.generateARPC(mkdm, skdm, key(mdkAc), pan, panSeq,
                ISOUtil.hex2byte(arqc), ISOUtil.hex2byte(atc), un != null ? ISOUtil.hex2byte(un) : null, arpcMethod,
                ISOUtil.hex2byte(txnDataResponse), propAuthData != null ? ISOUtil.hex2byte(propAuthData) : null)));
    }

    /** PVV of the PIN in the ISO-0 PIN block under the PEK; the PVK pair is pvkA || pvkB. */
    public String generatePVV(String ePinBlock, String pek, String pvkA, String pvkB, Integer pvkI, String pan)
            throws ExcryptException {
        return run("PVV", () -> ssm.calculatePVV(pan, key(pvkA + pvkB), pvkI,
                ssm.decryptPIN(ISOUtil.hex2byte(ePinBlock), pan, key(pek))));
    }

    /** PVV of a random PIN of the given length. */
    public String generatePVV(int pinLength, String pek, String pvkA, String pvkB, Integer pvkI, String pan)
            throws ExcryptException {
        return run("PVV", () -> ssm.calculatePVV(pan, key(pvkA + pvkB), pvkI, randomPin(pinLength)));
    }

    /** A random PIN: { PIN block under the PEK, PVV }. */
    public String[] generatePINAndPVV(String pan, int pinLength, String pek, Integer pvkI, String pvkA, String pvkB,
                                      String pinOffset) throws ExcryptException {
        return run("PINPVV", () -> {
            String pin = randomPin(pinLength);
            return new String[] { ISOUtil.hexString(ssm.encryptPIN(pin, pan, key(pek))),
                    ssm.calculatePVV(pan, key(pvkA + pvkB), pvkI, pin) };
        });
    }

    public String encryptPIN(String pan, String pin, String pek) throws ExcryptException, ISOException, IOException {
        return run("PIN", () -> ISOUtil.hexString(ssm.encryptPIN(pin, pan, key(pek))));
    }

    public String generateCheckSum(String key, String keyType) throws ExcryptException {
        return run("KCV", () -> ssm.checkValue(key(key)));
    }

    private interface Command<T> {
        T run() throws SMException;
    }

    private <T> T run(String name, Command<T> command) throws ExcryptException {
        if (host == null || host.isBlank() || port <= 0)
            throw new ExcryptException("No Excrypt device at '" + host + "':" + port);
        if (trace)
            log.info("excrypt " + name);
        try {
            return command.run();
        } catch (SMException | RuntimeException e) {
            throw new ExcryptException(name + " failed: " + e.getMessage());
        }
    }

    private static SecureDESKey key(String hex) {
        byte[] b = ISOUtil.hex2byte(hex);
        return new SecureDESKey((short) (b.length * 8), "", b, null);
    }

    private String randomPin(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    public static class ExcryptException extends Exception {
        public ExcryptException(String s) { super(s); }
    }
}
