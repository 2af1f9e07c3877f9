package org.jpos.ee;

import java.io.Serializable;
import java.math.BigDecimal;

/** Where a transaction took place. */
public class GeoLocation implements Serializable {
    private BigDecimal latitude;
    private BigDecimal longitude;
}
