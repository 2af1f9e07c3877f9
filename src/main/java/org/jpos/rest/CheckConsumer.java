/*
 * Authenticates a REST API request in the prepare phase of a transaction. It reads the
 * APICredential and raw payload from the context, checks the version and consumer id format, loads
 * the Consumer and verifies an HMAC-SHA256 hash computed with the consumer's Base64 secret. It
 * then checks role permissions. Each failed check raises BLException, which is recorded as an
 * alert in the context and rethrown. createAPICredential builds a credential signed the same way,
 * producing input that doPrepare can verify.
 */
package org.jpos.rest;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.ee.Consumer;
import org.jpos.ee.ConsumerManager;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.transaction.Context;

public class CheckConsumer extends JCardTxnSupport {
    boolean debug = false;
    /**
     * Consumer ids are 1 to 64 characters of letters, digits, underscore, dot, hyphen or
     * apostrophe.
     */
    private static final Pattern CONSUMER_PATTERN
      = Pattern.compile("^[\\w.\\-\\']{1,64}$");
    @Override
    protected int doPrepare(long id, Context ctx) throws BLException {
        try {
            APICredential cred = (APICredential) ctx.get("RESTAPI_CREDENTIALS");
            assertNotNull(cred, "invalid.credential");
            // Only credential version "1.0" is accepted.
            assertTrue("1.0".equals(cred.getVersion()), "invalid.version");
            assertNotNull(cred.getConsumerId(), "invalid.credential.consumerId");
            assertTrue(CONSUMER_PATTERN.matcher(cred.getConsumerId()).matches(),
                        "invalid.credential.consumer");
            ConsumerManager cm = new ConsumerManager(getDB(ctx));
            Consumer c = cm.getById(cred.getConsumerId());
            assertNotNull(c, "consumer.not.found");
            assertNotNull(c.getHash(), "consumer.invalid.secret.0");
            assertTrue(hasValidHash(cred, c.getHash(), (byte[]) ctx.get("RESTAPI_PAYLOAD")), "invalid.credential");
            // CONSUMER is stored before the permission checks, so it is already in the context
            // when a permission check fails.
            ctx.put("CONSUMER", c);
            assertTrue(c.hasPermission("role.restapi"), "invalid.consumer.permissions");
            // Every "role" value in the participant configuration must also be held, prefixed with
            // "role.", on top of role.restapi.
            for(String r : cfg.getAll("role"))
                assertTrue(c.hasPermission("role." + r), "invalid.consumer.permissions");
            // READONLY with NO_JOIN, so this participant is not called for commit or abort.
            return PREPARED | NO_JOIN | READONLY;
        } catch (BLException e) {
            // Alert code J03029 carries the BLException text.
            ctx.put("ALERT", new Alert(this.getClass().getName(), AlertCode.J03029, e.toString()));
            throw e;
        }
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        debug = cfg.getBoolean("debug", false);
    }

    private boolean hasValidHash(APICredential cred, String base64Key, byte[] payLoad) {
        try {
            byte[] encodedKey = Base64.decode(base64Key);
            SecretKey secretKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "HmacSHA256");
            // MessageDigest.isEqual compares the received and recomputed hashes. A bad Base64 key
            // or hashing error returns false, which doPrepare reports as invalid.credential.
            return MessageDigest.isEqual(cred.getHash(), APIAuthentication.computeHash(cred, secretKey, payLoad));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    protected APICredential createAPICredential (
      String consumerId, String base64Key, String nonce, byte[] payLoad
    ) throws NoSuchAlgorithmException, InvalidKeyException {
        byte[] encodedKey = Base64.decode(base64Key);
        SecretKey secretKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "HmacSHA256");
        // The timestamp is the current time in milliseconds and becomes part of the hashed
        // credential.
        long ts = System.currentTimeMillis();
        APICredential cred =  APICredential.builder()
          .version("1.0")
          .consumerId(consumerId)
          .timestamp(ts)
          .nonce(nonce)
          .build();

       return cred.withHash (
            APIAuthentication.computeHash (
              cred, secretKey, payLoad
            )
       );
    }
}
