package org.jpos.ee;

import java.io.Serializable;
import java.util.Date;

/** A note added to a TranLog after it was logged (reversal, expiry, ...). */
public class TranLogFollowUp implements Serializable {
    private Long id;
    private TranLog tranLog;
    private Date date;
    private String detail;

    public TranLogFollowUp() { }

    public TranLogFollowUp(TranLog tranLog, Date date, String detail) {
        this.tranLog = tranLog;
        this.date = date;
        this.detail = detail;
    }
}
