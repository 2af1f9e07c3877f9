// Stand-in for org.jpos.iso.ISOAmount (jPOS), written from this project's callers.
package org.jpos.iso;

import java.math.BigDecimal;
import java.math.BigInteger;

/** CMF amount: currency (3 digits) + exponent (1 digit) + amount (12 digits), e.g. 8402000000005000 = USD 50.00. */
public class ISOAmount extends ISOComponent {
    private final int currencyCode;
    private final BigDecimal amount;

    public ISOAmount(int fieldNumber, int currencyCode, BigDecimal amount) {
        this.fieldNumber = fieldNumber;
        this.currencyCode = currencyCode;
        this.amount = amount;
    }
    /** Parses the CMF wire form. */
    public ISOAmount(int fieldNumber, String cmf) throws ISOException {
        this.fieldNumber = fieldNumber;
        try {
            currencyCode = Integer.parseInt(cmf.substring(0, 3));
            amount = new BigDecimal(new BigInteger(cmf.substring(4)), cmf.charAt(3) - '0');
        } catch (RuntimeException e) {
            throw new ISOException("invalid amount '" + cmf + "' in field " + fieldNumber, e);
        }
    }
    public BigDecimal getAmount() {
        return amount;
    }
    public int getCurrencyCode() {
        return currencyCode;
    }
    public String getCurrencyCodeAsString() throws ISOException {
        return ISOUtil.zeropad(currencyCode, 3);
    }
    public Object getValue() {
        if (amount == null)
            return null;
        try {
            return getCurrencyCodeAsString() + amount.scale() + ISOUtil.zeropad(amount.unscaledValue().toString(), 12);
        } catch (ISOException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
