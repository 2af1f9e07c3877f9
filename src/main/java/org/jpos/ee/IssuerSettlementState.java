/*
 * Pending, processing and done states of an issuer settlement.
 */
package org.jpos.ee;

public enum IssuerSettlementState {
    PENDING,
    PROCESSING,
    DONE
}
