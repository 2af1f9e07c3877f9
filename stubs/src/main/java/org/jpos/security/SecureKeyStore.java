// Stand-in for org.jpos.security.SecureKeyStore (jPOS), written from this project's callers.
package org.jpos.security;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import org.jpos.iso.ISOException;
import org.jpos.iso.ISOUtil;

/** Key store read from a properties file: alias = key in hex. */
public class SecureKeyStore {
    private final Properties keys = new Properties();

    /**
     * jPOS declares SecureKeyStore as an interface; this stub is a class loading hex keys from a
     * properties file.
     */
    public SecureKeyStore(String file) throws IOException {
        try (Reader r = new FileReader(file)) {
            keys.load(r);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends SecureKey> T getKey(String alias) throws SecureKeyStoreException {
        String hex = keys.getProperty(alias);
        if (hex == null)
            throw new SecureKeyStoreException("Key " + alias + " not found");
        byte[] b = ISOUtil.hex2byte(hex.trim());
        SecureDESKey key = new SecureDESKey((short) (b.length * 8), alias, b, null);
        key.setKeyName(alias);
        return (T) key;
    }

    public static class SecureKeyStoreException extends ISOException {
        public SecureKeyStoreException(String s) { super(s); }
    }
}
