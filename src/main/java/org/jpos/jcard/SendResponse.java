/*
 * Sends the RESPONSE message back through the SOURCE the request came in on. Prepare joins only
 * when SOURCE is present and connected. Because prepareForAbort reuses prepare, the response is
 * sent on commit and on abort. Delivery problems are never thrown; they are recorded as an ALERT
 * in the context.
 */
package org.jpos.jcard;

import java.io.Serializable;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOSource;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;

public class SendResponse extends JCardTxnSupport implements AbortParticipant {
    public int prepare(long id, Serializable context) {
        Context ctx = (Context) context;
        ISOSource source = (ISOSource) ctx.get ("SOURCE");
        // A missing or disconnected source aborts without joining, so no send is attempted later.
        return (source != null && source.isConnected()) ?
               PREPARED | READONLY : ABORTED | READONLY | NO_JOIN;
    }

    public int prepareForAbort(long id, Serializable context) {
        return prepare(id, context);
    }

    public void commit(long id, Serializable context) {
        sendResponse(id, (Context) context);
    }

    public void abort(long id, Serializable context) {
        sendResponse(id, (Context) context);
    }

    /**
     * The source is checked again because it can disconnect between prepare and commit. Each
     * failure case stores a distinct AlertCode: J03011 when absent, J03012 when disconnected,
     * J03013 when there is no response, and J03014 when an exception is thrown.
     */
    private void sendResponse(long id, Context ctx) {
        ISOSource source = (ISOSource) ctx.get ("SOURCE");
        ISOMsg resp = (ISOMsg) ctx.get ("RESPONSE");
        try {
            if (source == null) {
                ctx.put("ALERT", new Alert(this.getClass().getName(), AlertCode.J03011, "Not Present"));
            } else if (!source.isConnected()) {
                ctx.put("ALERT", new Alert(this.getClass().getName(), AlertCode.J03012, "No Longer connected"));
            } else if (resp != null) {
                source.send(resp);
            } else {
                ctx.put("ALERT", new Alert(this.getClass().getName(), AlertCode.J03013));
            }
        } catch (Throwable t) {
            ctx.put("ALERT", new Alert(this.getClass().getName(), AlertCode.J03014, t.toString()));
            warn(t);
        }
    }
}
