// Stand-in for org.jpos.security.SecureKey (jPOS), written from this project's callers.
package org.jpos.security;

import java.io.Serializable;

/** A named key. The software SSM holds the key bytes in clear (test keys only). */
public abstract class SecureKey implements Serializable {
    protected byte[] keyBytes;
    protected String keyName;

    public byte[] getKeyBytes() { return keyBytes; }
    public String getKeyName() { return keyName; }
    public void setKeyName(String keyName) { this.keyName = keyName; }
}
