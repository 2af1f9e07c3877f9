/*
 * Parses one 21-character additional-amount slot into account type, amount type, currency and a
 * signed BigDecimal. It gives the slot value equality so AdditionalAmountsWrapper can hold slots
 * in a set, and it shares the C/D sign rule with CMFAmount.sign.
 */
package org.jpos.cmf;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

/**
 * One field 54 slot: account type (2), amount type (2), currency (3), minor unit (1), sign C/D (1), amount (12)
 */
public class AdditionalAmount {
    /**
     * Slot width that AdditionalAmountsWrapper uses to split the field and check its length.
     */
    static final int LENGTH = 21;

    private final String accountType;
    private final AmountType amountType;
    private final String currencyCode;
    private final BigDecimal amount;

    private AdditionalAmount(String accountType, AmountType amountType, String currencyCode, BigDecimal amount) {
        this.accountType = accountType;
        this.amountType = amountType;
        this.currencyCode = currencyCode;
        this.amount = amount;
    }

    static AdditionalAmount parse(String s) {
        // The minor-unit digit at position 7 becomes the BigDecimal scale, so digits 000000012345
        // with minor unit 2 give 123.45. A non-digit throws NumberFormatException, and a string
        // shorter than 21 characters throws StringIndexOutOfBoundsException.
        BigDecimal amount = new BigDecimal(new BigInteger(s.substring(9, 21)), Integer.parseInt(s.substring(7, 8)));
        // An unrecognised amount type code maps to AmountType.UNKNOWN instead of failing, while a
        // sign other than C or D throws NumberFormatException.
        return new AdditionalAmount(s.substring(0, 2), AmountType.of(s.substring(2, 4)), s.substring(4, 7),
            CMFAmount.sign(s.charAt(8), amount));
    }

    public AmountType getAmountType() {
        return amountType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdditionalAmount that = (AdditionalAmount) o;
        // BigDecimal equals also compares scale, so 1.0 and 1.00 make different slots.
        return Objects.equals(accountType, that.accountType) && amountType == that.amountType
            && Objects.equals(currencyCode, that.currencyCode) && Objects.equals(amount, that.amount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(accountType, amountType, currencyCode, amount);
    }
}
