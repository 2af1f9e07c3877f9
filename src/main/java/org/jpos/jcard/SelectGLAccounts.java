/*
 * Resolves the source and destination GL accounts of a transfer from request fields 102 and 103.
 * Both codes are looked up in the chart of the issuer's journal, and each must exist. They are set
 * on the TRANLOG and published as ACCOUNT and ACCOUNT2. The outcome is decided entirely in
 * prepare, which returns NO_JOIN on success, so commit and abort do nothing.
 */
package org.jpos.jcard;

import java.io.Serializable;

import org.hibernate.ObjectNotFoundException;
import org.jpos.ee.BLException;
import org.jpos.ee.Issuer;
import org.jpos.ee.TranLog;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLSession;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class SelectGLAccounts extends JCardTxnSupport {
	public int prepare (long id, Serializable context) {
		Context ctx = (Context) context;
		try {
			TranLog tl = (TranLog) ctx.get ("TRANLOG");
			ISOMsg m = (ISOMsg) ctx.get ("REQUEST");
			Issuer issuer = (Issuer) ctx.get("ISSUER");
			GLSession gls = getGLSession(ctx);
			// Requires ISSUER and its journal in the context; if either is missing, the resulting
			// exception falls to the Throwable branch.
			FinalAccount acct = gls.getFinalAccount(issuer.getJournal().getChart(), m.getString (102));
			FinalAccount acct2 = gls.getFinalAccount(issuer.getJournal().getChart(), m.getString (103));
			// Both lookups run before either check, and the source account is checked first, so
			// its error is reported when both are missing.
			assertNotNull (acct, "account.not.found", "source account '"+m.getString (102)+ "' does not exist");
			assertNotNull (acct2, "account.not.found", "destination account '"+m.getString (103)+ "' does not exist");
			tl.setAccount (acct);
			tl.setAccount2 (acct2);
			ctx.put("ACCOUNT", acct);
			ctx.put("ACCOUNT2", acct2);
			return PREPARED|NO_JOIN;
		} catch (ObjectNotFoundException e) {
			ctx.put("RC", "card.not.found");
			return ABORTED;
		} catch (BLException e) {
			ctx.put ("RC", e.getMessage());
			if (e.getDetail()!=null)
				ctx.put ("EXTRC", e.getDetail());
			return ABORTED;
		} catch (Throwable t) {
			ctx.log (t);
			return ABORTED;
		} finally {
			checkPoint(ctx);
		}
	}
	public void commit (long id, Serializable context) {
	}
	public void abort (long id, Serializable context) {
	}
}
