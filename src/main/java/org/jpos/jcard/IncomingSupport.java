/*
 * Request listener that wraps each incoming ISO message in a transaction Context and queues it on
 * a configured space for a transaction manager to take. setConfiguration must run first, because
 * process reads the space, queue and timeout that it sets.
 */
package org.jpos.jcard;

import java.util.Date;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISORequestListener;
import org.jpos.iso.ISOSource;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;
import org.jpos.transaction.Context;
import org.jpos.util.Log;

public class IncomingSupport extends Log implements ISORequestListener, Configurable {

    Space sp;
    String queue;
    long timeout;

    public IncomingSupport () {
        super();
    }

    public boolean process (ISOSource source, ISOMsg m) {
        try {
            Context ctx = new Context();
            ctx.put ("REQUEST", m);
            ctx.put ("SOURCE", source);
            ctx.put ("TIMESTAMP", new Date());
            // The transaction name is the MTI without its first digit. When field 3 has at least
            // six characters, its first two and next four are appended: MTI 2100 with code 000000
            // gives "100.00.0000".
            String txnname = m.getMTI().substring(1);
            String pcode = m.getString(3);
            if (pcode != null && pcode.length() >= 6)
                txnname = txnname + "." + pcode.substring(0, 2) + "." + pcode.substring(2, 6);
            ctx.put ("TXNNAME", txnname);
            // The entry expires after timeout milliseconds (default 30000) if nothing takes it.
            sp.out (queue, ctx, timeout);
            return true;
        } catch (Exception e) {
            // Any failure, such as a missing MTI or an unset space, is logged, and false reports
            // the message as not handled.
            warn (e);
        }
        return false;
    }

    public void setConfiguration (Configuration cfg) {
        sp = SpaceFactory.getSpace(cfg.get("space", null));
        queue = cfg.get("queue", "JCARD.TXN");
        timeout = cfg.getLong("timeout", 30000L);
    }
}
