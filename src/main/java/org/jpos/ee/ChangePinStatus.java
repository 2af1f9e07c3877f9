/*
 * Possible outcomes of a PIN change request, kept on ChangePinLog as its status.
 */
package org.jpos.ee;

public enum ChangePinStatus {
    PENDING,
    SUCCESS,
    FAILED,
    EXPIRED
}
