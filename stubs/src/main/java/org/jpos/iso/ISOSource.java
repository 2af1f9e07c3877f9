// Stand-in for org.jpos.iso.ISOSource (jPOS), written from this project's callers.
package org.jpos.iso;

import java.io.IOException;

/** Where a message came from; responses are sent back through it. */
public interface ISOSource {
    boolean isConnected();
    void send(ISOMsg m) throws IOException, ISOException;
}
