// Stand-in for org.jpos.iso.ISORequestListener (jPOS), written from this project's callers.
package org.jpos.iso;

public interface ISORequestListener {
    /** Returns true when the request was handled. */
    boolean process(ISOSource source, ISOMsg m);
}
