/*
 * Names the two reasons an active or suspend transition can carry: issuer-internal or
 * card-holder-internal.
 */
package org.jpos.ee;

public enum ActiveOrSuspendTransitionReason {
    ISSUER_INTERNAL_REASON, CARD_HOLDER_INTERNAL_REASON
}
