/*
 * Rejects a transaction when the card's lifecycle state or the transaction classification does not
 * suit the card type. CARD_TYPE decides whether the virtual or the physical state is checked and
 * which classification list applies. The state check runs first, so a blocked card reports its
 * state code before any classification error. Specific bad states raise their own result codes,
 * and other non-active states fall through to invalid.card.state.
 */
package org.jpos.jcard;

import java.util.Arrays;
import java.util.List;

import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.PhysicalCardState;
import org.jpos.ee.VirtualCardState;
import org.jpos.iso.PosDataCode;
import org.jpos.transaction.Context;

/**
 * Check Lifecycle Card State (ACTIVE, BLOCKED, LOST, ETC).
 * Minimun prerequisites: CARD in session, POS_DATA_CODE in session,
 * TRANSACTION_CLASSIFICATION in session
 */
public class CheckCardLifecycleState extends JCardTxnSupport {

    /**
     * Virtual cards accept only these classifications; CARD PRESENT and ATM are missing, so a
     * virtual card used at a terminal fails with invalid.transaction.classification.
     */
    private final List<String> virtualSupportedTransaction =
       Arrays.asList("CARD NOT PRESENT", "VISA DIRECT", "TOKEN");

    /**
     * Physical cards accept these; CARD NOT PRESENT is absent, so a physical card used that way
     * fails the classification check.
     */
    private final List<String> physicalSupportedTransaction =
       Arrays.asList("CARD PRESENT", "ATM", "VISA DIRECT", "TOKEN");

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        // CARD is dereferenced to build the error messages, so it must already be in the context.
        Card card = (Card) ctx.get("CARD");
        PosDataCode pdc = (PosDataCode) ctx.get("POS_DATA_CODE");
        assertNotNull(pdc, "PDC cant be null");
        String transactionClassification = ctx.getString("TRANSACTION_CLASSIFICATION");
        assertNotNull(transactionClassification, "transactionClassification cant be null");

        assertTrue(this.validateCardState(card, ctx), "invalid.card.state",
                String.format("Processing can't be done for this card state [virtual=%s physical=%s]",
                                card.getVirtualState(), card.getPhysicalState()));

        assertTrue(this.canDoTransaction(transactionClassification, ctx),
                "invalid.transaction.classification",
                String.format("Processing can't be done for this card state [virtual=%s physical=%s]" +
                        " and this classification [%s]",
                card.getVirtualState(), card.getPhysicalState(), transactionClassification));

        return PREPARED | NO_JOIN;
    }

    Boolean canDoTransaction(String transactionType, Context ctx) throws BLException {
        // CARD_TYPE_VIRTUAL_OR_PHYSICAL counts as virtual, so such cards follow the virtual list
        // and state; any other non-null value uses the physical rules.
        if (this.isVirtual((String)ctx.get("CARD_TYPE"))){
            return this.validateVirtual(transactionType);
        }
        return this.validatePhysical(transactionType);
    }

    private boolean validatePhysical(String transactionType) {
        return physicalSupportedTransaction.contains(transactionType);
    }

    private boolean validateVirtual(String transactionType) {
        return virtualSupportedTransaction.contains(transactionType);
    }

    Boolean validateCardState(Card card, Context ctx) throws BLException {
        if (this.isVirtual((String)ctx.get("CARD_TYPE"))) {
            return this.validateVirtualState(card, ctx);
        }
        return this.validatePhysicalState(card);
    }

    private boolean validatePhysicalState(Card card) throws BLException {
        PhysicalCardState physicalState = card.getPhysicalState();
        // Each listed state raises its own code; a state that is not listed and not ACTIVE,
        // including null, returns false and becomes invalid.card.state.
        assertFalse(PhysicalCardState.CREATED.equals(physicalState),
                "card.created", getDetailMessage(PhysicalCardState.CREATED));
        assertFalse(PhysicalCardState.BLOCKED.equals(physicalState),
                "card.blocked", getDetailMessage(PhysicalCardState.BLOCKED));

        assertFalse(PhysicalCardState.EMBOSSED.equals(physicalState),
                "card.embossed", getDetailMessage(PhysicalCardState.EMBOSSED));
        assertFalse(PhysicalCardState.RE_EMBOSSED.equals(physicalState),
                "card.reembossed", "Card state is ".concat("RE-EMBOSSED"));

        assertFalse(PhysicalCardState.STOLEN.equals(physicalState),
                "card.stolen", "Card stolen - pickup");
        assertFalse(PhysicalCardState.LOST.equals(physicalState),
                "card.lost", "Card lost - pickup");
        assertFalse(PhysicalCardState.SUSPENDED.equals(physicalState),
                "card.suspended", getDetailMessage(PhysicalCardState.SUSPENDED));
        return PhysicalCardState.ACTIVE.equals(physicalState);
    }

    private Boolean validateVirtualState(Card card, Context ctx) throws BLException {
        VirtualCardState virtualState = card.getVirtualState();
        assertFalse(VirtualCardState.BLOCKED.equals(virtualState),
                "card.blocked", getDetailMessage(VirtualCardState.BLOCKED));
        assertFalse(VirtualCardState.CREATED.equals(virtualState),
                "card.created", getDetailMessage(VirtualCardState.CREATED));

        // A suspended virtual card is still accepted, but only when the POS data code has the
        // DATA_ON_FILE reading method; any other use fails as card.suspended.
        if (VirtualCardState.SUSPENDED.equals(virtualState)) {
            assertTrue(isSubsequent((PosDataCode)ctx.get("POS_DATA_CODE")), "card.suspended",
                    getDetailMessage(VirtualCardState.SUSPENDED));
            return true;
        }

        return VirtualCardState.ACTIVE.equals(virtualState);
    }

    boolean isSubsequent(PosDataCode pdc) {
        return pdc.hasReadingMethod(PosDataCode.ReadingMethod.DATA_ON_FILE);
    }

    Boolean isVirtual(String cardStateType) throws BLException {
        // A missing CARD_TYPE aborts instead of falling back to the physical rules.
        assertNotNull(cardStateType, "cardStateType cant be null");
        return "CARD_TYPE_VIRTUAL".equals(cardStateType) || "CARD_TYPE_VIRTUAL_OR_PHYSICAL".equals(cardStateType);
    }

    private <T> String getDetailMessage(T state) {
        return "Card state is ".concat(state.toString());
    }
}
