// Stand-in for org.jpos.iso.ISOPackager (jPOS), written from this project's callers.
package org.jpos.iso;

public interface ISOPackager {
    byte[] pack(ISOMsg m) throws ISOException;
    void unpack(ISOMsg m, byte[] b) throws ISOException;
}
