// Stand-in for org.jpos.ee.BLException (jPOS-EE), written from this project's callers.
package org.jpos.ee;

/** Business-logic error: the message is the result-code name, the detail goes to EXTRC. */
public class BLException extends Exception {
    private String detail;

    public BLException() { super(); }
    public BLException(String rc) { super(rc); }
    public BLException(Throwable t) { super(t); }
    public BLException(String rc, String detail) {
        super(rc);
        this.detail = detail;
    }
    public BLException(String rc, String detail, Throwable t) {
        super(rc, t);
        this.detail = detail;
    }

    public String getDetail() { return detail; }
}
