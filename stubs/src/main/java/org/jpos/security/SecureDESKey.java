// Stand-in for org.jpos.security.SecureDESKey (jPOS), written from this project's callers.
package org.jpos.security;

/** Single, double or triple length DES key; length and type follow the bytes, the check value is not kept. */
public class SecureDESKey extends SecureKey {
    public SecureDESKey(short keyLength, String keyType, byte[] keyBytes, byte[] keyCheckValue) {
        // The length, type and check value passed in are dropped; jPOS's SecureDESKey keeps them.
        this.keyBytes = keyBytes;
    }
}
