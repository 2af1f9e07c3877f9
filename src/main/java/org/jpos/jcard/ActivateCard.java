/*
 * Transaction participant that sets the card found in the context to active. When a subclass
 * overrides isActivate to return false, it sets the card to suspended instead. Physical and
 * virtual cards keep their state in separate enums, so the card type picks which setter is called.
 */
package org.jpos.jcard;

import org.jpos.ee.Card;
import org.jpos.ee.PhysicalCardState;
import org.jpos.ee.VirtualCardState;
import org.jpos.transaction.Context;

/**
 * File update (304): activates the CARD, or suspends it when {@link #isActivate()} is false
 */
public class ActivateCard extends JCardTxnSupport {

    @Override
    protected int doPrepare (long id, Context ctx) throws Exception {
        Card card = (Card) ctx.get ("CARD");
        // Without a CARD in the context the step fails with card.not.found before any state
        // changes.
        assertNotNull (card, "card.not.found");
        if (card.isPhysical())
            card.setPhysicalState (isActivate() ? PhysicalCardState.ACTIVE : PhysicalCardState.SUSPENDED);
        else
            card.setVirtualState (isActivate() ? VirtualCardState.ACTIVE : VirtualCardState.SUSPENDED);
        ctx.put ("RC", "0000");
        return PREPARED | NO_JOIN;
    }

    protected boolean isActivate () {
        return true;
    }
}
