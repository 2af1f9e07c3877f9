package org.jpos.ee;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Constants shared by the entities and the transaction participants. */
public interface Constants {
    BigDecimal ZERO = new BigDecimal("0.00");
    RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;
    String JPOS_CMF_VERSION = "106";
    /** jCard private fields (paths in packager/jcard.xml) */
    String JPF_VERSION = "200.40";
    String JPF_ALT_ID  = "200.41";
    String JPF_CSN     = "200.42";
}
