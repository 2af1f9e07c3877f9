// Stand-in for org.jpos.core.InvalidCardException (jPOS), written from this project's callers.
package org.jpos.core;

public class InvalidCardException extends Exception {
    public InvalidCardException(String s) { super(s); }
}
