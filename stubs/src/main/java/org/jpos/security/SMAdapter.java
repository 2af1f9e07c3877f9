// Stand-in for org.jpos.security.SMAdapter (jPOS), written from this project's callers.
package org.jpos.security;

public interface SMAdapter {
    boolean verifyARQC(MKDMethod mkdm, SKDMethod skdm, SecureDESKey imkac, String accountNo, String accntSeqNo,
                       byte[] arqc, byte[] atc, byte[] upn, byte[] txnData) throws SMException;

    byte[] generateARPC(MKDMethod mkdm, SKDMethod skdm, SecureDESKey imkac, String accountNo, String accntSeqNo,
                        byte[] arqc, byte[] atc, byte[] upn, ARPCMethod arpcMethod, byte[] arc, byte[] propAuthData)
            throws SMException;
}
