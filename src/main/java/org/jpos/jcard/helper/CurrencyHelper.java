/*
 * Static helpers that resolve java.util.Currency from the Context's numeric code, or from an ISO
 * 4217 alphabetic or numeric code.
 */
package org.jpos.jcard.helper;

import java.util.Currency;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jpos.ee.BLException;
import org.jpos.transaction.Context;

public final class CurrencyHelper {
    private CurrencyHelper() { }

    /**
     * @return the transaction currency (numeric code in CURRENCY)
     */
    public static Currency getCurrency(Context ctx) throws BLException {
        String code = ctx.getString("CURRENCY");
        // "840" parses to 840 and resolves to the US dollar. A null, empty, non-digit or unknown
        // code becomes an invalid.request BLException.
        return Optional.ofNullable(code).filter(StringUtils::isNumeric)
            .flatMap(c -> getCurrencyByNumericCode(Integer.parseInt(c)))
            .orElseThrow(() -> new BLException("invalid.request", "Invalid currency " + code));
    }

    public static Optional<Currency> getCurrencyByCode(String code) {
        try {
            return Optional.of(Currency.getInstance(code));
        } catch (IllegalArgumentException e) {
            // An unknown alphabetic code gives an empty result instead of an exception.
            return Optional.empty();
        }
    }

    public static Optional<Currency> getCurrencyByNumericCode(int code) {
        // Scans every currency the JVM knows, on each call.
        return Currency.getAvailableCurrencies().stream().filter(c -> c.getNumericCode() == code).findFirst();
    }
}
