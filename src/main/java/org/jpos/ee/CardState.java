/*
 * Lists the states a card can be in and maps virtual and physical card states onto them by
 * matching constant names.
 */
package org.jpos.ee;

public enum CardState {
    CREATED,
    ISSUED,
    ACTIVE,
    SUSPENDED,
    LOST,
    STOLEN,
    DELETED,
    DEACTIVATED,
    PRINT,
    DISTRIBUTION,
    ON_HOLD,
    REPRINT,
    RENEWAL,
    FRAUD,
    DENOUNCED,
    REPLACEMENT,
    BLOCKED,
    EMBOSSED,
    RE_EMBOSSED;

    /**
     * Matching is by exact name, so a source constant with no same-named constant here makes
     * valueOf throw IllegalArgumentException, and a null argument throws NullPointerException.
     */
    public static CardState virtualCardStateToCardState(VirtualCardState virtualCardState){
        return CardState.valueOf(virtualCardState.name());
    }

    public static CardState physicalCardStateToCardState(PhysicalCardState physicalCardState){
        return CardState.valueOf(physicalCardState.name());
    }
}
