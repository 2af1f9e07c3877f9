package org.jpos.ee;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/** A card product fee; type is prefix.flat.currency (amount) or prefix.%.currency (percentage). */
public class Fee implements Serializable {
    private Long id;
    private CardProduct cardProduct;
    private String type;
    private BigDecimal amount;
    private Date startDate;
    private Date endDate;

    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public String toString() {
        return String.valueOf(amount);
    }
}
