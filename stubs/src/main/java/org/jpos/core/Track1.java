// Stand-in for org.jpos.core.Track1 (jPOS), written from this project's callers.
package org.jpos.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Track 1: [%]B PAN ^ NAME ^ YYMM SSS then CVV (first 3 chars) and discretionary data [?]. */
public class Track1 {
    private static final Pattern TRACK = Pattern.compile("^%?B(\\d{1,19})\\^([^^]{2,26})\\^(\\d{4})(\\d{3})([^?]{0,3})([^?]*)\\??$");
    private String pan, nameOnCard, exp, serviceCode, cvv, discretionaryData;

    public static Builder builder() { return new Builder(); }

    public String getPan() { return pan; }
    public String getNameOnCard() { return nameOnCard; }
    public String getExp() { return exp; }
    public String getServiceCode() { return serviceCode; }
    public String getCvv() { return cvv; }
    public String getDiscretionaryData() { return discretionaryData; }

    public static class Builder {
        private final Track1 t = new Track1();

        public Builder track(String s) throws InvalidCardException {
            Matcher m = TRACK.matcher(s != null ? s : "");
            if (!m.matches())
                throw new InvalidCardException("invalid track1");
            t.pan = m.group(1);
            t.nameOnCard = m.group(2).trim();
            t.exp = m.group(3);
            t.serviceCode = m.group(4);
            t.cvv = m.group(5);
            t.discretionaryData = m.group(6);
            return this;
        }

        public Track1 build() {
            return t;
        }
    }
}
