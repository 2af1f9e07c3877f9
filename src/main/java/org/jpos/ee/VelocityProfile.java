package org.jpos.ee;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Limits on the approved debits of a card over the last {@code days} days, in {@code currencyCode} (any when null):
 * at most {@code usageLimit} transactions (0 = no limit) and {@code amountLimit} in total (null = no limit).
 */
public class VelocityProfile implements Serializable {
    private Long id;
    private String name;
    private boolean active;
    private String currencyCode;
    private int days;
    private int usageLimit;
    private BigDecimal amountLimit;

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public int getDays() {
        return days;
    }

    public int getUsageLimit() {
        return usageLimit;
    }

    public BigDecimal getAmountLimit() {
        return amountLimit;
    }
}
