// Stand-in for org.jpos.transaction.InternalISOSource (jPOS), written from this project's callers.
package org.jpos.transaction;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOSource;

/** Source of a locally built request: keeps the response sent to it for getResponse. */
public class InternalISOSource implements ISOSource {
    private ISOMsg response;

    public boolean isConnected() { return true; }

    public synchronized void send(ISOMsg m) {
        response = m;
        notifyAll();
    }

    /** @return the response, or null if none was sent within timeout ms */
    public synchronized ISOMsg getResponse(long timeout) {
        long end = System.currentTimeMillis() + timeout;
        try {
            for (long left = timeout; response == null && left > 0; left = end - System.currentTimeMillis())
                wait(left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return response;
    }
}
