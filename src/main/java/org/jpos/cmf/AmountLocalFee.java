package org.jpos.cmf;

/**
 * A local fee or tax sent to the external system of record
 */
public class AmountLocalFee {
    private final FeeType type;
    private final String code;
    private final CMFAmount amount;

    public AmountLocalFee(FeeType type, String code, CMFAmount amount) {
        this.type = type;
        this.code = code;
        this.amount = amount;
    }

    /**
     * @return fee type (2) + code length (2) + code + amount (sign, currency, minor unit, 12 digits)
     */
    public String serialize() {
        return type.getCode() + String.format("%02d", code.length()) + code + amount.serialize();
    }
}
