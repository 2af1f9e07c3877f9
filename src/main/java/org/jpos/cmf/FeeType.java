package org.jpos.cmf;

/**
 * Fee type of a field 46 fee or of a local fee, two-digit code
 */
public enum FeeType {
    ACQUIRER_FEE("07"),
    TAX("10");

    private final String code;

    FeeType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the fee type with that code, null if unknown
     */
    public static FeeType of(String code) {
        for (FeeType t : values()) {
            if (t.code.equals(code))
                return t;
        }
        return null;
    }
}
