/*
 * Possible check outcomes; PrepareICCResponse builds abort-path ARPCs only after SUCCESS.
 */
package org.jpos.jcard.sm;

public enum ValidationResult {
    SUCCESS,
    FAILED,
    NOT_FOUND,
    UNREALIZED
}
