package org.jpos.ee;

import java.io.Serializable;
import java.util.Date;

/** Settlement with an issuer that a TranLog belongs to. */
public class IssuerSettlement implements Serializable {
    private Long id;
    private Date date;
    private IssuerSettlementState state;
}
