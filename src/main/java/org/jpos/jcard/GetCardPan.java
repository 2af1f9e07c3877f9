/*
 * Decrypts the secure data of the context's CARD through the security module, using the key from
 * getCurrentDEK. It stores the value found under "P" as PAN.
 */
package org.jpos.jcard;

import java.util.Map;

import org.jpos.ee.Card;
import org.jpos.security.SMException;
import org.jpos.security.SecureKeyStore;
import org.jpos.transaction.Context;
import org.jpos.util.NameRegistrar;

public class GetCardPan extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        final Card card = (Card) ctx.get("CARD");
        assertNotNull(card,"sys.error.txn", "Null card not valid");
        ctx.put("PAN", getPAN(card.getSecureData()));
        return PREPARED | NO_JOIN;

    }

    private String getPAN(byte[] secureData) throws NameRegistrar.NotFoundException, SMException, SecureKeyStore.SecureKeyStoreException {
        // The value under "P" must be a String or the cast fails; a missing entry yields a null
        // PAN.
        Map decryptMap = getSSM().customDecryptMap(getCurrentDEK(), secureData);
        return (String) decryptMap.get("P");
    }

}
