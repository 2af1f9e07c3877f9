/*
 * Fixed set of five constants naming reasons for a card state change.
 */
package org.jpos.ee;

public enum ChangeStateReason {
    ISSUER_INTERNAL_REASON,
    CARD_HOLDER_INTERNAL_REASON,
    REPLACEMENT,
    FRAUDULENT,
    STOLEN
}
