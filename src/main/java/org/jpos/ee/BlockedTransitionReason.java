/*
 * Names the three reasons a transition to blocked can carry: issuer-internal, fraudulent or
 * stolen.
 */
package org.jpos.ee;

public enum BlockedTransitionReason {
    ISSUER_INTERNAL_REASON, FRAUDULENT, STOLEN
}
