/*
 * Moves an amount from the source account to the destination account as one posted general-ledger
 * transaction, adding the acquirer fee and, when the balance alone falls short, an issuer
 * surcharge. prepare reads the accounts, card, issuer, request and amount from the context. It
 * then locks the source account in the issuer's journal and checks funds against the real and
 * pending layers plus the credit line. Finally it posts the transaction and stores it on the
 * tranlog. Failures are turned into RC/EXTRC values and an ABORTED result, and checkPoint runs on
 * every path.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.ObjectNotFoundException;
import org.jpos.ee.Acquirer;
import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.Issuer;
import org.jpos.ee.TranLog;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLException;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.gl.Journal;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class Transfer extends JCardTxnSupport {
    /**
     * Fee prefix used when calculating surcharges
     */
    public static final String FEE_PREFIX = "CashAdvance";
    public Transfer () {
        super ();
    }
    @Override
    public int prepare (long id, Serializable context) {
        Context ctx = (Context) context;
        try {    
            GLSession     gls          = getGLSession (ctx);
            TranLog       tl           = (TranLog) ctx.get ("TRANLOG");
            FinalAccount  srcAcct      = (FinalAccount) ctx.get ("ACCOUNT");
            FinalAccount  destAcct     = (FinalAccount) ctx.get ("ACCOUNT2");
            Card          card         = (Card) ctx.get ("CARD"); 
            Issuer        issuer       = (Issuer) ctx.get ("ISSUER");
            // issuer is dereferenced before any assertion, so a missing ISSUER throws here and
            // lands in the Throwable branch, which logs it and sets no RC.
            Journal       journal      = issuer.getJournal();
            ISOMsg        m            = (ISOMsg) ctx.get ("REQUEST");
            BigDecimal    amount       = (BigDecimal) ctx.get ("AMOUNT");
            BigDecimal    acquirerFee  = getAcquirerFee (m, ctx);
            BigDecimal    issuerFee    = ZERO; 

            assertNotNull (srcAcct,  "invalid.request", "Invalid source account");
            assertNotNull (destAcct, "invalid.request", "Invalid destination account");
            assertNotNull (amount,   "invalid.amount");
            // compareTo is used instead of equals because BigDecimal.equals is scale-sensitive;
            // this way 0.00 is rejected as well as 0.
            assertFalse (ZERO.compareTo (amount) == 0,  "invalid.amount", "Zero amount not valid");
            assertNotNull (journal, "sys.error.db", 
                "Journal not found for issuer " + issuer.getId() + " (" + issuer.getName() + ")"
            );
            short currency = getCurrency (ctx);
            // Layer currency holds posted entries, currency+1000 holds pending ones, and
            // currency+2000 holds the credit line. For example, currency 840 reads layers 840 and
            // 1840 for the balance and layer 2840 for the credit line.
            short[] realAndPending = new short[] { currency, (short) (currency + 1000) };

            // The lock comes before the balance read, so the funds check and the posting below
            // work on the same account state.
            gls.lock (journal, srcAcct);
            BigDecimal balance        = gls.getBalance (journal, srcAcct, realAndPending);
            BigDecimal amountPlusFees = amount.add (acquirerFee);
            String surchargeDescription = null;
            // The surcharge and credit line are considered only when amount plus acquirer fee
            // exceeds the balance. For example, balance 100, amount 95 and acquirer fee 10 give
            // 105 > 100, so a surcharge is computed.
            if (amountPlusFees.compareTo (balance) > 0){
                BigDecimal creditLine = gls.getBalance (journal, srcAcct, new short[]{ (short)(currency + 2000) });
                // The credit line is negated for debit accounts so that it adds to the balance
                // with that balance's sign.
                if (srcAcct.isDebit())
                    creditLine = creditLine.negate();
                StringBuilder sb = new StringBuilder();
                issuerFee = issuerFee.add(calcSurcharge(ctx, card, amount, FEE_PREFIX, sb));
                amountPlusFees = amountPlusFees.add (issuerFee);
                // Setting check-source-balance to false skips this test, so the debit may exceed
                // balance plus credit line.
                if( (amountPlusFees.compareTo (balance.add (creditLine)) > 0) && cfg.getBoolean("check-source-balance", true))
                    throw new BLException("not.sufficient.funds", "balance="+balance+", amount-plus-fee="+amountPlusFees);
                if (sb.length() > 0)
                    surchargeDescription = sb.toString();
            }

            Acquirer acquirer = (Acquirer) ctx.get("ACQUIRER");

            GLTransaction txn = new GLTransaction ("Transfer " + Long.toString (id));
            txn.setPostDate((Date) ctx.get("CAPTURE_DATE"));

            // The source is debited amount plus every fee, while destination and fee accounts are
            // credited the separate parts, so debits equal credits.
            txn.createDebit   (srcAcct,  amountPlusFees,  null, currency);
            txn.createCredit  (destAcct,  amount,              null, currency);
            if (!ZERO.equals (issuerFee)) {
                txn.createCredit(card.getCardProduct().getFeeAccount(), issuerFee, surchargeDescription, currency);
                ctx.put ("ISSUER_FEE", issuerFee);
            }
            if (!ZERO.equals (acquirerFee)) {
                txn.createCredit(acquirer.getFeeAccount(), acquirerFee, null, currency);
                ctx.put("ACQUIRER_FEE", acquirerFee);
            }
            gls.post  (journal, txn);
            tl.setGlTransaction (txn);
            ctx.put ("RC", "0000");
            ctx.put ("APPROVAL_NUMBER", getRandomAuthNumber());
            return PREPARED | NO_JOIN;
        } catch (ObjectNotFoundException e) {
            ctx.put("RC", "card.not.found");
            return ABORTED;
        } catch (GLException e) {
            ctx.put("RC", "not.sufficient.funds");
            ctx.put("EXTRC", e.getMessage());
            return ABORTED;
        } catch (BLException e) {
            ctx.put ("RC", e.getMessage());
            if (e.getDetail() != null)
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
    /**
     * Any parse failure, including a null string or a value outside the short range, becomes
     * invalid.request.
     */
    protected short getCurrency (String c) throws BLException {
        try {
            return Short.parseShort(c);
        } catch (Exception e) {
            throw new BLException("invalid.request", "Invalid currency " + c);
        }
    }
    /**
     * get the value that should be used as a layer-offset for pending entries
     * @return the layer offset (defaults to 1000)
     */
    protected short getLayerOffset() {
        return 1000;
    }
}
