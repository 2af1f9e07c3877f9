/*
 * Records the outcome of one run. success and failed set the status string to the enum constant's
 * name, and failed also keeps the result code and extended result code.
 */
package org.jpos.ee;

import java.io.Serializable;
import java.time.LocalDateTime;

/** A run of the Sicore tax report; status holds a Status name. */
public class SicoreProcess implements Serializable {
    public enum Status { SUCCESS, FAILED }

    private Long id;
    private String status;
    private LocalDateTime lastUpdated;
    private String rc;
    private String extrc;

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setLastUpdated(LocalDateTime lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Leaves rc and extrc as they were, so a run that failed and later succeeds still carries the
     * old codes.
     */
    public void success() {
        status = Status.SUCCESS.name();
    }

    public void failed(String rc, String extrc) {
        status = Status.FAILED.name();
        this.rc = rc;
        this.extrc = extrc;
    }
}
