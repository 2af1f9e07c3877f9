// Stand-in for org.jpos.iso.ISOChannel (jPOS), written from this project's callers.
package org.jpos.iso;

import java.io.IOException;

public interface ISOChannel extends ISOSource {
    ISOMsg receive() throws IOException, ISOException;
    void disconnect();
}
