/*
 * Static lookups over a cardholder's addresses and identifications. They skip inactive entries and
 * match the type string against the enum constant's name, case-sensitively.
 */
package org.jpos.jcard.helper;

import org.jpos.ee.BLException;
import org.jpos.ee.CardHolder;
import org.jpos.ee.CardHolderAddress;
import org.jpos.ee.CardHolderAddressType;
import org.jpos.ee.CardHolderIdentification;
import org.jpos.ee.CardHolderIdentificationType;

public final class CardholderHelper {
    private CardholderHelper() { }

    /**
     * @return the active legal address of the cardholder
     */
    public static CardHolderAddress getLegalAddress(CardHolder cardHolder) throws BLException {
        // Takes the first active LEGAL address in the collection's iteration order. With none, it
        // throws BLException invalid.cardHolder naming the cardholder id.
        return cardHolder.getAddresses().stream()
            .filter(a -> a.isActive() && CardHolderAddressType.LEGAL.name().equals(a.getType()))
            .findFirst()
            .orElseThrow(() -> new BLException("invalid.cardHolder",
                "Card holder " + cardHolder.getId() + " has no legal address"));
    }

    /**
     * @return the active CUIL identification of the cardholder, null if it has none
     */
    public static CardHolderIdentification getCuil(CardHolder cardHolder) {
        // Uses the same match for CUIL, but absence gives null, so callers must check for it.
        return cardHolder.getIdentifications().stream()
            .filter(i -> i.isActive() && CardHolderIdentificationType.CUIL.name().equals(i.getType()))
            .findFirst()
            .orElse(null);
    }
}
