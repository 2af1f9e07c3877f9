package org.jpos.ee;

import java.io.Serializable;
import java.time.LocalDateTime;

/** A claim about a transaction (tranlog = the TranLog id). */
public class Claim implements Serializable {
    public enum Status { }

    private Long id;
    private Long tranlog;
    private String status;
    private LocalDateTime date;
}
