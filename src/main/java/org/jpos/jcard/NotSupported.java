/*
 * Flags the request as unsupported: it records a J03010 alert, RC invalid.request and an
 * explanatory EXTRC, then aborts without joining.
 */
package org.jpos.jcard;

import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.transaction.Context;

public class NotSupported extends JCardTxnSupport {
	protected int doPrepare (long id, Context ctx) throws Exception {
		ctx.put ("ALERT", new Alert(getClass().getName(), AlertCode.J03010));
		ctx.put ("RC", "invalid.request");
		ctx.put ("EXTRC", "Unsupported transaction");
		return PREPARED | ABORTED | NO_JOIN;
	}
}
