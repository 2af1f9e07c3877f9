// Stand-in for org.jpos.core.Track2 (jPOS), written from this project's callers.
package org.jpos.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Track 2: [;]PAN(=|D)YYMM SSS then CVV (first 3 digits) and discretionary data [?]. */
public class Track2 {
    private static final Pattern TRACK = Pattern.compile("^;?(\\d{1,19})[=D](\\d{4})(\\d{3})(\\d{0,3})([^?]*)\\??$");
    private String pan, exp, serviceCode, cvv, discretionaryData;

    public static Builder builder() { return new Builder(); }

    public String getPan() { return pan; }
    public String getExp() { return exp; }
    public String getServiceCode() { return serviceCode; }
    public String getCvv() { return cvv; }
    public String getDiscretionaryData() { return discretionaryData; }

    public static class Builder {
        private final Track2 t = new Track2();

        public Builder track(String s) throws InvalidCardException {
            Matcher m = TRACK.matcher(s != null ? s : "");
            if (!m.matches())
                throw new InvalidCardException("invalid track2");
            t.pan = m.group(1);
            t.exp = m.group(2);
            t.serviceCode = m.group(3);
            t.cvv = m.group(4);
            t.discretionaryData = m.group(5);
            return this;
        }

        public Track2 build() {
            return t;
        }
    }
}
