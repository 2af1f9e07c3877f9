package org.jpos.cmf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Conversion rate, n8: first digit = number of decimals, then 7 digits (61000000 = 1.000000)
 */
public class ExchangeRate {
    private static final BigInteger MAX = BigInteger.valueOf(9999999);
    private final BigDecimal rate;

    public ExchangeRate(String s) {
        if (s.length() != 8)
            throw new NumberFormatException("invalid exchange rate '" + s + "'");
        rate = new BigDecimal(new BigInteger(s.substring(1)), Integer.parseInt(s.substring(0, 1)));
    }

    public ExchangeRate(BigDecimal rate) {
        this.rate = rate;
    }

    public BigDecimal getRate() {
        return rate;
    }

    /**
     * @return the n8 form with as many decimals as fit, null when there is no rate
     */
    public String serialize() {
        if (rate == null)
            return null;
        for (int d = 7; d >= 0; d--) {
            BigInteger unscaled = rate.setScale(d, RoundingMode.HALF_UP).unscaledValue();
            if (unscaled.compareTo(MAX) <= 0)
                return String.format("%d%07d", d, unscaled);
        }
        throw new IllegalArgumentException("exchange rate too large: " + rate);
    }
}
