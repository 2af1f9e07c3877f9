/*
 * Groups string constants for request, response and status code keys; the class cannot be
 * instantiated.
 */
package org.jpos.ee;

public abstract class ContextConstants {
    public static final String POJO_REQUEST = "POJO_REQUEST";
    public static final String POJO_RESPONSE = "POJO_RESPONSE";
    public static final String STATUS_CODE = "status-code";

    /**
     * Throws even when reached by reflection, so no instance can ever exist.
     */
    private ContextConstants() {
        throw new IllegalStateException("Constants class");
    }
}
