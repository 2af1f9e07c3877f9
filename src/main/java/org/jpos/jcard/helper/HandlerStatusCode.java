/*
 * Maps result codes to HTTP statuses by exact names, prefixes and suffixes.
 */
package org.jpos.jcard.helper;

import javax.ws.rs.core.Response.Status;

/**
 * HTTP status of a result code, for the REST consumers
 */
public final class HandlerStatusCode {
    private HandlerStatusCode() { }

    /**
     * The first matching check wins. A null code gives 500 before any string test.
     * "invalid.consumer.permissions" gives 403, ahead of the 401 prefixes. "card.not.found" gives
     * 404, "previously.reversed" gives 409, and anything unmatched gives 400.
     */
    public static Status detectStatusCode(String rc, String detail) {
        if (rc == null || rc.startsWith("sys.error") || "gl.exception.error".equals(rc) || "SYSCONFIG_ERROR".equals(rc))
            return Status.INTERNAL_SERVER_ERROR;
        if ("host.unreachable".equals(rc))
            return Status.SERVICE_UNAVAILABLE;
        if ("invalid.consumer.permissions".equals(rc))
            return Status.FORBIDDEN;
        if (rc.startsWith("invalid.credential") || rc.startsWith("consumer."))
            return Status.UNAUTHORIZED;
        if (rc.endsWith(".not.found"))
            return Status.NOT_FOUND;
        if ("duplicate.entity".equals(rc) || rc.endsWith(".already.exists") || rc.startsWith("previously."))
            return Status.CONFLICT;
        return Status.BAD_REQUEST;
    }
}
