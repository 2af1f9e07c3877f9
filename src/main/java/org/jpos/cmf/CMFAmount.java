/*
 * Holds a signed amount and its currency code, read from and written to the sign, currency, minor
 * unit and digits wire form. The sign rule here is shared with AdditionalAmount.
 */
package org.jpos.cmf;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Signed amount with its numeric currency; wire form: sign (C/D) + currency (3) + minor unit (1) + digits
 */
public class CMFAmount {
    private final BigDecimal amount;
    private final String currency;

    public CMFAmount(BigDecimal amount, String currency) {
        this.amount = amount;
        this.currency = currency;
    }

    public static CMFAmount parse(String s) {
        // Everything after position 5 is the digit string, so its length is not fixed. For
        // example, D0322000150 gives -1.50 with currency 032.
        BigDecimal amount = new BigDecimal(new BigInteger(s.substring(5)), Integer.parseInt(s.substring(4, 5)));
        return new CMFAmount(sign(s.charAt(0), amount), s.substring(1, 4));
    }

    static BigDecimal sign(char sign, BigDecimal amount) {
        if (sign == 'C')
            return amount;
        if (sign == 'D')
            return amount.negate();
        throw new NumberFormatException("invalid sign '" + sign + "'");
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String serialize() {
        // Zero is written with C, and the magnitude is left-padded to 12 digits, so -1.50 in
        // currency 032 becomes D0322000000000150.
        return (amount.signum() < 0 ? "D" : "C") + currency + amount.scale() % 10
            + StringUtils.leftPad(amount.abs().unscaledValue().toString(), 12, '0');
    }
}
