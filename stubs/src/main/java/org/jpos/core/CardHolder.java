// Stand-in for org.jpos.core.CardHolder (jPOS), written from this project's callers.
package org.jpos.core;

import org.jpos.iso.ISOMsg;

/** PAN and expiration taken from track 2 (field 35) or from fields 2 and 14. */
public class CardHolder {
    private final String pan, exp;
    private final boolean track2;

    public CardHolder(ISOMsg m) throws InvalidCardException {
        if (m.hasField(35)) {
            Track2 t = Track2.builder().track(m.getString(35)).build();
            pan = t.getPan();
            exp = t.getExp();
            track2 = true;
        } else if (m.hasField(2) && m.hasField(14)) {
            pan = m.getString(2);
            exp = m.getString(14);
            track2 = false;
        } else {
            throw new InvalidCardException("no card data");
        }
    }

    public String getPAN() { return pan; }
    public String getEXP() { return exp; }
    public boolean hasTrack2() { return track2; }
}
