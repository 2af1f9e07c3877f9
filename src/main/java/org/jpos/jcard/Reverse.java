package org.jpos.jcard;

import java.util.Date;
import java.util.Optional;

import org.hibernate.LockOptions;
import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.transaction.Context;

public class Reverse extends JCardTxnSupport {
	@Override
	protected int doPrepare(long id, Context ctx) throws Exception {
		TranLog tl = (TranLog) ctx.get("TRANLOG");
		TranLog otl = (TranLog) ctx.get("ORIGINAL_TRANLOG");
		assertNotNull (tl, "sys.error.txn", "Reverse: TRANLOG not present");

		// A timeout reversal with no original is approved without any posting.
		if(stopPerforming(ctx)) {
			ctx.put("RC", "0000");
			return PREPARED | NO_JOIN;
		}

		assertNotNull (otl, "sys.error.txn", "Reverse: ORIGINAL_TRANLOG not present");
		DB db = getDB (ctx);
		GLSession gls = getGLSession(ctx);
		// The original row is locked for update, so its reversal count and completion and void ids
		// are checked and changed consistently.
		db.session().buildLockRequest (LockOptions.UPGRADE).lock (otl);
		tl.setRefId (otl);
		if (otl.getCompletionId() != null)
			throw new BLException ("previously.completed");
		if (otl.getVoidId() != null) {
			throw new BLException ("previously.voided");
		}
		GLTransaction otxn = otl.getGlTransaction();
		// The GL reversal is posted only once. Retransmissions, or originals without a GL
		// transaction, only add a follow-up note.
		if (otxn != null && otl.getReversalCount() == 0) {
			GLTransaction rev = otxn.createReverse();
			rev.setPostDate((Date) ctx.get("CAPTURE_DATE"));
			ctx.log (rev.toXML(true));
			// Balances are checked before posting; failure aborts with activity.prevents.reversal.
			checkBalances(gls,  otxn.getJournal(), rev, "activity.prevents.reversal", getAccounts(otl));
			gls.post (otxn.getJournal(), rev);
			tl.setGlTransaction (rev);
			tl.setAccount (otl.getAccount());
			otl.setReversalId(tl.getId());

			//If the ReverseId is also a Void, clear the Void
			TranLog realOriginal = otl.getRefId();
			// When the reversed transaction was itself a void of an earlier one, the void is
			// cleared so that earlier transaction stands again.
			if (realOriginal != null && realOriginal.getVoidId() != null) {
				realOriginal.addFollowUp (tl.getDate(),
						"txn:"+tl.getId()
						+" reverses txn:"+otl.getId()
						+" which voids txn:"+realOriginal.getId()
						+"; void status cleared."
				);
				realOriginal.setVoidId(null);
				realOriginal.setVoidCount (0);
			}
		} else {
			otl.addFollowUp (tl.getDate(), "Reverse retransmission ignored, txn:"+tl.getId());
		}
		// The count is capped at 1000, so further retransmissions leave it at 1000.
		otl.setReversalCount (Math.min (otl.getReversalCount()+1, 1000));
		ctx.put("RC", "0000");
		return PREPARED | NO_JOIN;

	}

	/**
	 * Reversal is not performed when the MOTO_TXN_TYPE field is set to REVERSAL_TIMEOUT and there is no ORIGINAL_TRANLOG.
	 * Above combination indicates that the original txn was timed out and hence the reversal is unwarranted.
	 *
	 * @param ctx
	 * @return true if transaction should not be executed else false
	 */
	private boolean stopPerforming(Context ctx) {
		return Optional.ofNullable((String)ctx.get("MOTO_TXN_TYPE"))
				.map(mtxType -> ctx.get("ORIGINAL_TRANLOG") == null && mtxType.equalsIgnoreCase("REVERSAL_TIMEOUT"))
				.orElse(false);
	}
}
