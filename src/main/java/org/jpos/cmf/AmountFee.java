package org.jpos.cmf;

/**
 * One field 46 fee (36 characters): fee type (2), fee amount (sign, currency, minor unit, 8 digits),
 * conversion rate (n8), settlement fee amount (sign, currency, minor unit, 8 digits)
 */
public class AmountFee {
    static final int LENGTH = 36;

    private final FeeType feeType;
    private final CMFAmount fee;
    private final CMFAmount settlementFee;

    private AmountFee(FeeType feeType, CMFAmount fee, CMFAmount settlementFee) {
        this.feeType = feeType;
        this.fee = fee;
        this.settlementFee = settlementFee;
    }

    static AmountFee parse(String s) {
        return new AmountFee(FeeType.of(s.substring(0, 2)), CMFAmount.parse(s.substring(2, 15)),
            CMFAmount.parse(s.substring(23, 36)));
    }

    public FeeType getFeeType() {
        return feeType;
    }

    public CMFAmount getFee() {
        return fee;
    }

    public CMFAmount getSettlementFee() {
        return settlementFee;
    }
}
