/*
 * Computes an HMAC-SHA256 with a caller-supplied key over the credential's signed text, encoded as
 * UTF-8, followed by an optional payload.
 */
package org.jpos.rest;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public final class APIAuthentication {
    private APIAuthentication() { }

    /** HMAC-SHA256 of the credential (version, consumer, timestamp, nonce) followed by the payload. */
    public static byte[] computeHash(APICredential cred, SecretKey key, byte[] payload)
      throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        mac.update(cred.signedText().getBytes(StandardCharsets.UTF_8));
        // A null payload signs the credential text alone, which gives the same hash as an empty
        // payload.
        if (payload != null)
            mac.update(payload);
        return mac.doFinal();
    }
}
