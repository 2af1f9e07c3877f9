// Stand-in for org.jpos.iso.MUX (jPOS), written from this project's callers.
package org.jpos.iso;

public interface MUX {
    /** Sends m and waits for its response; null on timeout. */
    ISOMsg request(ISOMsg m, long timeout) throws ISOException;
}
