/*
 * Serializable alert record holding a source, a code, an optional detail and the instant the
 * object was created; no field can change after construction.
 */
package org.jpos.notification.dto;

import java.io.Serializable;
import java.time.Instant;

import org.jpos.notification.enums.AlertCode;

/** An operational alert raised by source (a class name). */
public class Alert implements Serializable {
    private final String source;
    private final AlertCode code;
    private final String detail;
    /**
     * Taken when the object is constructed, not when it is sent or serialized.
     */
    private final Instant timestamp = Instant.now();

    public Alert(String source, AlertCode code) {
        // The detail stays null when this constructor is used.
        this(source, code, null);
    }

    public Alert(String source, AlertCode code, String detail) {
        this.source = source;
        this.code = code;
        this.detail = detail;
    }

    public String getSource() {
        return source;
    }

    public AlertCode getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Returned as Instant.toString text, which is ISO-8601 in UTC.
     */
    public String getTimestamp() {
        return timestamp.toString();
    }
}
