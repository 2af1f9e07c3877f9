/*
 * Resolves the card for a transaction from a token in the context and stores it under CARD. It
 * fails with invalid.card.id when the token is blank or matches no card.
 */
package org.jpos.jcard;

import org.apache.commons.lang3.StringUtils;
import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.CardManager;
import org.jpos.transaction.Context;

public final class FindCardByToken extends JCardTxnSupport {
    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        ctx.put("CARD", findCard(ctx));
        return PREPARED | NO_JOIN;
    }

    private Card findCard(Context ctx) throws BLException {
        String cardToken = getCardToken(ctx);
        CardManager cardManager = new CardManager(getDB(ctx));
        Card card = cardManager.getByToken(cardToken);
        assertNotNull(card, "invalid.card.id");
        return card;
    }

    private String getCardToken(Context ctx) throws BLException {
        // CARD_UUID wins when present and card_id is read only as a fallback; either value must be
        // a String or the cast fails.
        final String cardUUID =
            ctx.get("CARD_UUID") == null ? (String) ctx.get("card_id") : (String) ctx.get("CARD_UUID");
        assertFalse(StringUtils.isBlank(cardUUID), "invalid.card.id", "null card token not valid");
        return cardUUID;
    }
}
