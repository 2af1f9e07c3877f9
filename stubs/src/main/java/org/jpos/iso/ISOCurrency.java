// Stand-in for org.jpos.iso.ISOCurrency (jPOS), written from this project's callers.
package org.jpos.iso;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Currency;

public class ISOCurrency {
    /** ISO-87 amount (digits with implied decimals) in the numeric currency given, scaled to that currency's decimals. */
    public static BigDecimal parseFromISO87String(String amount, String currency) {
        int code = Integer.parseInt(currency);
        for (Currency c : Currency.getAvailableCurrencies())
            if (c.getNumericCode() == code)
                return new BigDecimal(new BigInteger(amount), Math.max(c.getDefaultFractionDigits(), 0));
        throw new IllegalArgumentException("unknown currency " + currency);
    }
}
