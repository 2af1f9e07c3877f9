/*
 * Looks up the card whose token equals the CARD_UUID context value and stores it under CARD,
 * rejecting the transaction with resource.not.found when no card matches.
 */
package org.jpos.jcard;

import org.jpos.ee.Card;
import org.jpos.ee.CardManager;
import org.jpos.ee.DB;
import org.jpos.transaction.Context;

public final class FindCardByUUID extends JCardTxnSupport {
    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        Card card = retrieveCard(ctx);

        assertNotNull(card, "resource.not.found");
        ctx.put("CARD", card);

        return PREPARED | NO_JOIN;
    }

    private Card retrieveCard(Context ctx) {
        DB db = getDB(ctx);
        // No blank check is made here, so the value goes to the lookup exactly as read.
        String uuid = ctx.getString("CARD_UUID");

        CardManager cardManager = new CardManager(db);
        return cardManager.getByToken(uuid);
    }
}
