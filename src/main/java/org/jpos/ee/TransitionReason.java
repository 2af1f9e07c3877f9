/*
 * Fixed set of five transition reasons carrying no data or behavior.
 */
package org.jpos.ee;

public enum TransitionReason {
    ISSUER_INTERNAL_REASON,
    CARD_HOLDER_INTERNAL_REASON,
    REPLACEMENT,
    FRAUDULENT,
    STOLEN
}
