// Stand-in for org.jpos.iso.ISOException (jPOS), written from this project's callers.
package org.jpos.iso;

public class ISOException extends Exception {
    public ISOException(String s) { super(s); }
    public ISOException(Throwable t) { super(t); }
    public ISOException(String s, Throwable t) { super(s, t); }
}
