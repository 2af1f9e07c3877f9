// Stand-in for org.jpos.security.SMAdapter (jPOS), written from this project's callers.
package org.jpos.security;

/**
 * Only these five methods are declared; the jPOS SMAdapter interface has many more, such as key
 * and MAC operations.
 */
public interface SMAdapter {
    boolean verifyARQC(MKDMethod mkdm, SKDMethod skdm, SecureDESKey imkac, String accountNo, String accntSeqNo,
                       byte[] arqc, byte[] atc, byte[] upn, byte[] txnData) throws SMException;

    byte[] generateARPC(MKDMethod mkdm, SKDMethod skdm, SecureDESKey imkac, String accountNo, String accntSeqNo,
                        byte[] arqc, byte[] atc, byte[] upn, ARPCMethod arpcMethod, byte[] arc, byte[] propAuthData)
            throws SMException;

    String calculateCVV(String pan, SecureDESKey cvk, String exp, String serviceCode) throws SMException;

    String calculatePVV(String pan, SecureDESKey pvk, int pvki, String pin) throws SMException;

    String decryptPIN(byte[] pinBlock, String pan, SecureDESKey pek) throws SMException;
}
