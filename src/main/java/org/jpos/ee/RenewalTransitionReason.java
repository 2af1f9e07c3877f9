package org.jpos.ee;

/**
 * Reasons that can be given for a renewal transition.
 */
public enum RenewalTransitionReason {
    ISSUER_INTERNAL_REASON,
    CARD_HOLDER_INTERNAL_REASON,
    REPLACEMENT;
}
