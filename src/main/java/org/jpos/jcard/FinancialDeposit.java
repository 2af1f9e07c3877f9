/*
 * Posts a deposit as one balanced GL transaction on the issuer's journal. The full amount is
 * debited from the acquirer deposit account, any issuer surcharge and acquirer fee are credited to
 * their fee accounts, and the remainder is credited to the cardholder account. On success, the GL
 * transaction is attached to TRANLOG and an approval number is issued. Known failures become RC
 * values, and a checkpoint is recorded on every path.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.ObjectNotFoundException;
import org.jpos.ee.Acquirer;
import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.CardHolder;
import org.jpos.ee.Issuer;
import org.jpos.ee.TranLog;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLException;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.gl.Journal;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class FinancialDeposit extends JCardTxnSupport
{
	/**
	 * Passed to calcSurcharge as the fee prefix for deposit surcharges.
	 */
	public static final String FEE_PREFIX = "Deposit";

	/**
	 * Added to the currency code to choose the GL layer for every entry; zero posts to the
	 * currency's own layer.
	 */
	protected short getLayerOffset()
	{
		return 0;
	}

	protected String getTransactionName()
	{
		return "FinancialDeposit";
	}

	public int prepare(long id, Serializable context) {
		Context ctx = (Context) context;

		try
		{
			TranLog tl = (TranLog) ctx.get("TRANLOG");

			getDB(ctx);
			GLSession gls = getGLSession(ctx);

			ISOMsg m = (ISOMsg) ctx.get("REQUEST");
			Card card = (Card) ctx.get("CARD");
			CardHolder cardHolder = (CardHolder) ctx.get("CARDHOLDER");
			Issuer issuer = (Issuer) ctx.get("ISSUER");

			FinalAccount acct = (FinalAccount) ctx.get("ACCOUNT");
			BigDecimal amount = (BigDecimal) ctx.get("AMOUNT");
			BigDecimal acquirerFee = getAcquirerFee(m, ctx);
			BigDecimal issuerFee = ZERO;

			assertNotNull(issuer, "invalid.request", "Invalid Issuer");
			assertNotNull(card, "invalid.request", "Invalid Card");
			assertNotNull(card.getCardProduct(), "invalid.request", "Invalid CardProduct");
			assertNotNull(card.getCardProduct().getIssuedAccount(), "invalid.request", "Invalid CardProduct Issued Account");
			assertNotNull(cardHolder, "invalid.request", "Invalid CardHolder");
			assertNotNull(amount, "invalid.amount");
			assertFalse(ZERO.compareTo(amount) == 0, "invalid.amount", "Zero amount not valid");
			assertNotNull(acct, "account.not.found");

			Journal journal = issuer.getJournal();
			assertNotNull(journal, "sys.error.db", "Journal not found for issuer " + issuer.getId() + " (" + issuer.getName() + ")");

			// Journal and account are locked before the fee calculation and posting, so the credit
			// is applied against a held account.
			gls.lock(journal, acct);
			short currency = getCurrency(ctx);
			short[] real = { currency };
			short[] realAndPending = { currency, (short) (currency + 1000) };
			// Worked example: amount 100, acquirer fee 2 and surcharge 1 give a debit of 100 and
			// credits of 1, 2 and 97, so the transaction balances.
			BigDecimal amountMinusFees = amount.subtract(acquirerFee);

			String surchargeDescription = null;
			StringBuilder sb = new StringBuilder();
			// calcSurcharge also appends a description to sb, which is used for the issuer fee
			// credit only when it is non-empty.
			issuerFee = issuerFee.add(calcSurcharge(ctx, card, amount, FEE_PREFIX, sb));
			if (sb.length() > 0) {
				surchargeDescription = sb.toString();
			}
			amountMinusFees = amountMinusFees.subtract(issuerFee);

			Acquirer acquirer = (Acquirer) ctx.get("ACQUIRER");
			GLTransaction txn = new GLTransaction(getTransactionName() + " " + Long.toString(id));
			txn.setPostDate((Date) ctx.get("CAPTURE_DATE"));
			txn.createDebit(acquirer.getDepositAccount(), amount, null, (short) (currency + getLayerOffset()));

			if (!ZERO.equals(issuerFee)) {
				txn.createCredit(card.getCardProduct().getFeeAccount(), issuerFee, surchargeDescription, (short) (currency + getLayerOffset()));
				// Fees are also put in the context so later participants can report them.
				ctx.put("ISSUER_FEE", issuerFee);
			}
			if (!ZERO.equals(acquirerFee)) {
				txn.createCredit(acquirer.getFeeAccount(), acquirerFee, null, (short) (currency + getLayerOffset()));
				ctx.put("ACQUIRER_FEE", acquirerFee);
			}

			txn.createCredit(acct, amountMinusFees, null, (short) (currency + getLayerOffset()));
			// Posting failures surface as GLException, which is reported below as
			// not.sufficient.funds with the message as EXTRC.
			gls.post(journal, txn);

			tl.setGlTransaction(txn);

			ctx.put("RC", "0000");
			ctx.put("APPROVAL_NUMBER", getRandomAuthNumber());

			return PREPARED | NO_JOIN;
		}
		catch (ObjectNotFoundException e)
		{
			ctx.put("RC", "card.not.found");
		}
		catch (GLException e)
		{
			ctx.put("RC", "not.sufficient.funds");
			ctx.put("EXTRC", e.getMessage());
		}
		catch (BLException e)
		{
			// The exception message is used as the result code, and its detail, when present, as
			// the extended code.
			ctx.put("RC", e.getMessage());

			if (e.getDetail() != null)
			{
				ctx.put("EXTRC", e.getDetail());
			}
		}
		catch (Throwable t)
		{
			// Any other failure is only logged and leaves RC as it was before this participant
			// ran.
			ctx.log(t);
		}
		finally
		{
			// Runs on success and failure alike, so the checkpoint is recorded on every return.
			checkPoint(ctx);
		}
		return ABORTED;
	}

	/**
	 * Commit and abort do nothing, since prepare returns NO_JOIN on success.
	 */
	public void commit(long id, Serializable context) {
	}

	public void abort(long id, Serializable context) {
	}
}
