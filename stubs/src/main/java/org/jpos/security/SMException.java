// Stand-in for org.jpos.security.SMException (jPOS), written from this project's callers.
package org.jpos.security;

import org.jpos.iso.ISOException;

public class SMException extends ISOException {
    public SMException(String s) { super(s); }
    public SMException(Exception e) { super(e); }
}
