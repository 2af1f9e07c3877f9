/*
 * Starts Q2 from a new temporary deploy directory holding only copies of the SSM and key store
 * descriptors, and shuts it down in finally even when an assertion fails. A card is created and
 * saved in one DB transaction. It is read back in another by the hex SHA of its PAN, and its
 * secure data is decrypted with the key store key named by the card's kid.
 */
package org.jpos.ee;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;

import org.jpos.iso.ISOUtil;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.q2.Q2;
import org.jpos.security.SecureKey;
import org.jpos.security.SecureKeyStore;
import org.jpos.security.jceadapter.SSM;
import org.jpos.util.NameRegistrar;
import org.junit.jupiter.api.Test;

/** Card secrets: a card made with the current DEK is found by its PAN hash and decrypts with the key store's key of its kid. */
class CardSecretsTest {
    @Test
    void createdCardIsFoundByHashAndDecryptsBack() throws Exception {
        Path dir = Files.createTempDirectory("deploy");
        for (String f : new String[] { "05_ssm.xml", "06_ks.xml" })
            Files.copy(Path.of("deploy", f), dir.resolve(f));
        Q2 q2 = new Q2(dir.toString());
        q2.deploy();
        try {
            SSM ssm = (SSM) NameRegistrar.get("ssm");
            // An anonymous JCardTxnSupport subclass gives the test a method that calls
            // getDEKByName from inside that class.
            SecureKey dek = new JCardTxnSupport() {
                SecureKey dek() throws Exception {
                    return getDEKByName("bdk.001");
                }
            }.dek();
            // Ten zero-padded digits from nanoTime modulo ten billion follow the 999999 prefix, so
            // runs rarely repeat a PAN; e.g. 123 gives 9999990000000123.
            String pan = "999999" + ISOUtil.zeropad(Long.toString(System.nanoTime() % 10_000_000_000L), 10);
            Date now = new Date();
            Long id = DB.execWithTransaction(db -> {
                Card card = new CardManager(db).createCard("999999", "B" + pan + "^DOE/JOHN^2812101123000",
                        pan + "=2812101123000", "456", null, now, now, now, ssm, dek, "000");
                db.save(card);
                return card.getId();
            });

            Card found = DB.exec(db -> new CardManager(db).getByHash(ISOUtil.hexString(ssm.SHA(pan))));
            assertEquals(id, found.getId());
            SecureKeyStore ks = (SecureKeyStore) NameRegistrar.get("ks");
            Map<String, String> smap = ssm.customDecryptMap(ks.getKey(found.getKid()), found.getSecureData());
            assertEquals(pan, smap.get("P"));
            assertEquals("456", smap.get("CVV2"));
            // 101 is the three digits after 2812 in both tracks passed to createCard.
            assertEquals("101", smap.get("S"));
            assertEquals("DOE/JOHN", smap.get("N"));
        } finally {
            q2.shutdown();
        }
    }
}
