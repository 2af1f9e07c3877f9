/*
 * Checked exception that pairs its message with a separate detail string, read back through
 * getDetail.
 */
package org.jpos.jcard.exception;

public class WrongStateTransitionException extends Exception {
    String detail;

    public WrongStateTransitionException(String message, String detail) {
        super(message);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }

}
