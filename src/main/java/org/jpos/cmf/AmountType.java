package org.jpos.cmf;

/**
 * Amount type of an additional amount (field 54), ISO 8583 two-digit code
 */
public enum AmountType {
    ACCOUNT_LEDGER_CURRENT_BALANCE("01"),
    ACCOUNT_AVAILABLE_BALANCE("02"),
    CASHBACK_AMOUNT("40"),
    UNKNOWN("");

    private final String code;

    AmountType(String code) {
        this.code = code;
    }

    public static AmountType of(String code) {
        for (AmountType t : values()) {
            if (t.code.equals(code))
                return t;
        }
        return UNKNOWN;
    }
}
