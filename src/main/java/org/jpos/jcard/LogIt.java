/*
 * Copies a transaction's outcome into the TranLog held in the context: response code and message,
 * internal and result codes, approval number, parties, fees, RRN, elapsed time, total amount and
 * returned balances. It first sends any ALERT found in the context. It runs on the normal path
 * through prepare and on the abort path through prepareForAbort, the latter only when a TRANLOG
 * exists. The static packager is replaced by every construction and is used only by pack.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.CardHolder;
import org.jpos.ee.MoneyAmount;
import org.jpos.ee.TranLog;
import org.jpos.gl.FinalAccount;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.packager.GenericPackager;
import org.jpos.jcard.helper.ContextHelper;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.helper.ELKNotificationHelper;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;

public class LogIt extends JCardTxnSupport implements AbortParticipant {
    static ISOPackager packager;
    
    public LogIt() throws ISOException {
        super();
        packager = new GenericPackager ("jar:packager/jcard.xml");
    }

    protected int doPrepare (long id, Context ctx) throws Exception {
        // The result is discarded; only the call's effect on the context matters.
        getDB (ctx);
            if (ctx.get ("ALERT") != null)
                ELKNotificationHelper.send ((Alert) ctx.get ("ALERT"));
            TranLog tl  = (TranLog) ctx.get ("TRANLOG");
            ISOMsg m    = (ISOMsg)  ctx.get ("REQUEST");
            ISOMsg r    = (ISOMsg)  ctx.get ("RESPONSE");

            assertNotNull (tl, "invalid.context", "TRANLOG missing");
            assertNotNull (m , "invalid.context", "REQUEST missing");
            assertNotNull (r , "invalid.context", "RESPONSE is missing");

            tl.setResponseCode (r.getString(39));
            tl.setDisplayMessage (r.getString(63));

            String irc = ctx.getString ("IRC");
            // An IRC shorter than four characters is left-padded with zeros, so 5 becomes 0005;
            // longer values are stored as they are.
            if (irc != null && irc.length() < 4)
                irc = ISOUtil.zeropad (irc, 4);
            tl.setIrc (irc);

            tl.setRc (ctx.getString ("RC"));
            tl.setExtrc (ctx.getString ("EXTRC"));

            // The approval number is set only when present, so otherwise any value already on the
            // TranLog is kept.
            if (ctx.getString ("APPROVAL_NUMBER") != null)
                tl.setApprovalNumber (ctx.getString("APPROVAL_NUMBER"));

            tl.setCardHolder ((CardHolder) ctx.get ("CARDHOLDER"));
            tl.setCard ((Card) ctx.get ("CARD"));
            tl.setAccount ((FinalAccount) ctx.get ("ACCOUNT"));
            tl.setAccount2((FinalAccount) ctx.get ("ACCOUNT2"));
            tl.setIssuerFee ((BigDecimal) ctx.get("ISSUER_FEE"));
            tl.setAcquirerFee ((BigDecimal) ctx.get("ACQUIRER_FEE"));

            Date start = (Date) ctx.get ("TIMESTAMP");
            tl.setRrn (r.getString(37));
            // Duration is the milliseconds since the context TIMESTAMP, which must be present.
            tl.setDuration(
                (int)(System.currentTimeMillis() - start.getTime())
            );
            //Save the total amount when one is available
            MoneyAmount totalAmount = getTotalAmount(ctx);
            if (totalAmount != null) {
                tl.setTotalAmount(totalAmount.getAmount());
                tl.setTotalCurrencyCode(totalAmount.getCurrency().getNumericCodeAsString());
            }
            //Record returned balances
            StringBuilder sb = new StringBuilder();
            // Balances are stored as "ledger,available", or as the single one that is set; with
            // neither, the field is left unchanged.
            if (ctx.get("LEDGER_BALANCE") != null)
                sb.append(((BigDecimal) ctx.get("LEDGER_BALANCE")).toString());
            if (ctx.get("AVAILABLE_BALANCE") != null) {
                if (sb.length()>0) sb.append(',');
                sb.append(((BigDecimal) ctx.get("AVAILABLE_BALANCE")).toString());
            }
            if (sb.length()>0)
                tl.setReturnedBalances(sb.toString());
            return PREPARED | READONLY | NO_JOIN;
    }
    private MoneyAmount getTotalAmount(Context ctx){
        // A BLException from the helper is treated as no total, so the TranLog total fields stay
        // untouched.
        try {
            return ContextHelper.getTotalAmount(ctx);
        } catch (BLException e) {
            return null;
        }
    }
    public int prepareForAbort (long id, Serializable context) {
        Context ctx = (Context) context;
        try {
            // Without a TRANLOG the abort path still returns PREPARED. An exception from
            // doPrepare, such as a missing REQUEST, is logged and gives ABORTED.
            if (ctx.get ("TRANLOG") != null)
                doPrepare(id, ctx);
            return PREPARED | READONLY;
        } catch (Exception e) {
            ctx.log (e);
        }
        return ABORTED | READONLY | NO_JOIN;
    }

    public void commit (long id, Serializable o) { }
    public void abort (long id, Serializable o) { }

    private byte[] pack (ISOMsg m, Context ctx) {
        byte[] b = null;
        try {
            m.setPackager (packager);
            b = m.pack();
        } catch (ISOException e) {
            ctx.log ("error packing message");
            ctx.log (m);
            ctx.log (e);
        }
        return b;
    }

    private void setLocation (TranLog tl, ISOMsg m) {
        if (tl != null && m != null && m.hasField(43)) {
        }
    }
}
