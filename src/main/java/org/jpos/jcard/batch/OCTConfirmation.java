/*
 * Runs as a scheduled job that sends a 2220 completion for each row returned by
 * TranLogManager.getOCTTransactions that is older than the configured number of minutes. The
 * result is written back to the row's batch number. run calls expireTransactionOCT repeatedly,
 * pausing RELAX milliseconds between calls, until a batch finds nothing, an exception occurs, the
 * job stops, or MAX_TRIES is reached. Each batch queries and updates its rows inside one
 * DB.execWithTransaction call. queueTransaction puts the message, wrapped in a Context, onto the
 * space queue and waits for the reply. setConfiguration must run first, because it sets space and
 * queue.
 */
package org.jpos.jcard.batch;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.Constants;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.ee.TranLogManager;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISODate;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.q2.QuartzJobSupport;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;
import org.jpos.transaction.Context;
import org.jpos.transaction.InternalISOSource;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;
import org.jpos.util.Profiler;

public class OCTConfirmation extends QuartzJobSupport {
    public static final long TIMEOUT = 30000;
    /** max number of transactions to confirm at once */
    public static final int LIMIT = 500;
    /** relaxing time between batches */
    public static final long RELAX = 15000;
    /** upper limit to guard from looping forever in case of an unforseen condition */
    public static final int MAX_TRIES = 100;

    /**
     * Both space and queue stay null until setConfiguration has run.
     */
    private Space<String, Context> space;
    private String queue;

    public void run() {
        // At most 99 batches run, and running() is tested before each one.
        for (int i=1; running() && i < MAX_TRIES && expireTransactionOCT(i); i++) {
            ISOUtil.sleep(RELAX);
        }
    }

    /**
     * @param i batch number
     * @return true if OCT transactions were found and processed
     */
    public boolean expireTransactionOCT(int i) {
        LogEvent evt = getLog().createInfo();
        Configuration cfg = getConfiguration();
        int minutes          = cfg.getInt("minutes", 30);
        // The cutoff is computed once per batch; with minutes=30 and a run at 10:00, rows older
        // than 09:30 qualify.
        Date dateMinusMinutes = getDateMinusMinutes(minutes);
        evt.addMessage ("OCT completion running...");
        boolean rc = false;
        try {
            // One transaction covers the query and every row update, and each update is committed
            // when the lambda finishes.
            rc = (Boolean)DB.execWithTransaction(db -> {
                List<TranLog> octTransactions = getOCTTransactions(db, dateMinusMinutes);
                if (!octTransactions.isEmpty()){
                    for (TranLog tl : octTransactions) {
                        evt.addMessage ("OCT transaction that have more than " + minutes + " minutes of approved (batch "  + i +")");
                        confirmOCT(db, tl, i, evt);
                    }
                } else {
                    evt.addMessage("No OCT transaction to process");
                    // Returning false ends the run loop. An exception also leaves rc false, which
                    // stops the loop too.
                    return false;
                }
                return true;
            });
        } catch (Exception e) {
            evt.addMessage (e);
        } finally {
            Logger.log (evt);
        }
        return rc;
    }

    private List<TranLog> getOCTTransactions(DB db, Date dateMinusMinutes) {
        TranLogManager tlm = new TranLogManager(db);
        return tlm.getOCTTransactions(dateMinusMinutes, LIMIT);
    }
    /**
     * The row is updated on the caller's session rather than in a transaction of its own, so
     * execWithTransaction in expireTransactionOCT must surround this call.
     */
    public void confirmOCT (DB db, TranLog tl, int batchNumber, LogEvent event) throws ISOException {
        Profiler prof = new Profiler();
        ISOMsg r = queueTransaction (tl);
        // Only response code 0000 counts as confirmed; a null response after TIMEOUT is treated as
        // a failure.
        if (r != null &&
          "0000".equals(r.getString(39))) {
            prof.checkPoint(String.format("OCT confirmed successfully %d (%s)", tl.getId (), tl.getItc ()));
            // The batch number becomes the loop counter from run, for example 1 for rows confirmed
            // in the first batch.
            tl.setBatchNumber(batchNumber);
            db.session().update(tl);
        } else {
            prof.checkPoint(String.format("ERROR OCT confirmation %d (%s)", tl.getId (), tl.getItc ()));
            tl.addFollowUp(new Date(), "Attempted expire OCT fail - batchNumber set to -1");
            tl.setBatchNumber(-1);
            db.session().update(tl);
        }
        // Each row gets its own profiler, and its checkpoint is appended to the shared batch log
        // event.
        event.addMessage (prof);
    }

    private Date getDateMinusMinutes(int minutes) {
        return new DateTime()
          .minusMinutes(minutes).toDate();
    }

    private ISOMsg queueTransaction (TranLog tl) throws ISOException {
        Context     ctx = new Context();
        InternalISOSource  source = new InternalISOSource();

        ctx.put("REQUEST", createOCTTransaction(tl));
        ctx.put("SOURCE", source);
        // The name comes from ITC characters 4 and 5, so an ITC shorter than 6 characters throws
        // and ends the batch.
        ctx.put("TXNNAME", "220." + tl.getItc().substring(4, 6) + ".0000");
        ctx.put("SS", "TRUSTED");
        ctx.put("TIMESTAMP", new Date());
        // The lease of TIMEOUT lets the space drop the context if no consumer takes it within 30
        // seconds.
        space.out(queue, ctx, TIMEOUT);
        return source.getResponse(TIMEOUT);
    }

    private ISOMsg createOCTTransaction (TranLog tl) throws ISOException {
        Date date = new Date();
        ISOMsg m = new ISOMsg ("2220");
        m.set (Constants.JPF_VERSION, Constants.JPOS_CMF_VERSION);
        m.set (3, tl.getItc().substring(4, 6) + "0000");
        m.set (7, ISODate.getDateTime(date));
        m.set (11, tl.getStan());
        m.set (12, ISODate.formatDate(date, "yyyyMMddHHmmss"));
        m.set (13, ISODate.formatDate(date, "MMdd"));
        m.set (new ISOAmount(4, Integer.parseInt(tl.getCurrencyCode ()), tl.getAmount ()));
        // Field 25 is "05", unlike the reversal job's "0000". Fields 37 and 38 carry the original
        // RRN and approval number.
        m.set (25, "05");
        m.set (37, tl.getRrn());
        m.set (38, tl.getApprovalNumber());
        m.set (41, tl.getTid());
        m.set ("43.2", tl.getMid());
        // The currency code goes into both 200.9 and field 49. Field 4 uses the same code parsed
        // as a number.
        m.set ("200.9", tl.getCurrencyCode());
        m.set (49, tl.getCurrencyCode());
        // The card is identified by its token in the alternate-ID field; no PAN is set.
        m.set (Constants.JPF_ALT_ID, tl.getCard().getToken());
        return m;
    }

     @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        // The space name is read from "space", and the queue defaults to "JCARD.TXN".
        space = SpaceFactory.getSpace(cfg.get("space", null));
        queue = cfg.get("queue", "JCARD.TXN");
    }
}
