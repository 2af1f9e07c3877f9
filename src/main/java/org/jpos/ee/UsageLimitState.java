/*
 * Four states for each UsageLimit permission, with no data or behavior.
 */
package org.jpos.ee;

public enum UsageLimitState {
    ALLOWED,
    REJECTED,
    UNDEFINED,
    FORBIDDEN
}
