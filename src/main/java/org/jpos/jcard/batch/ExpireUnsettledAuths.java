/*
 * Runs as a scheduled job that reverses old transactions returned by
 * TranLogManager.getUnsettledTransactions and marks the ones whose reversal fails. run calls
 * expireBatch repeatedly, pausing RELAX milliseconds between calls, until a batch finds no rows,
 * the job stops running, or MAX_TRIES is reached. For each row, expireBatch has queueTransaction
 * build a 2420 message through createReversal. That message goes onto the configured space queue
 * inside a Context, and the call then blocks for the response. The date window is recomputed on
 * every batch from the "days" and "up-to-days" settings.
 */
package org.jpos.jcard.batch;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.jpos.core.Configuration;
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
import org.jpos.security.SMException;
import org.jpos.security.SecureDESKey;
import org.jpos.security.SecureKeyStore;
import org.jpos.security.jceadapter.SSM;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;
import org.jpos.transaction.Context;
import org.jpos.transaction.InternalISOSource;
import org.jpos.util.LogEvent;
import org.jpos.util.Logger;
import org.jpos.util.NameRegistrar;
import org.jpos.util.Profiler;

/**
 * Automatically expires unsettled preauths that are at least
 * the configured number of days old.
 */
public class ExpireUnsettledAuths extends QuartzJobSupport {
    private Space sp = SpaceFactory.getSpace();

    public static final long TIMEOUT = 30000;

    /** max number of transactions to reverse at once */
    public static final int LIMIT = 500;
    /** relaxing time between batches */
    public static final long RELAX = 15000;
    /** upper limit to guard from looping forever in case of an unforseen condition */
    public static final int MAX_TRIES = 100;

    public void run() {
        // i starts at 1 and must stay below MAX_TRIES, so at most 99 batches run. running() is
        // checked before expireBatch, so a stopped job does not start another batch.
        for (int i=1; running() && i < MAX_TRIES && expireBatch(i); i++) {
            ISOUtil.sleep(RELAX);
        }
    }

    /**
     * reverse a batch of up to LIMIT transactions.
     * @return true if more transactions to process
     */
    public boolean expireBatch(int i) {
        DB db = new DB();
        TranLogManager tlm = new TranLogManager(db);
        LogEvent evt = getLog().createInfo();
        Profiler prof = new Profiler();
        Date after = getStartDate();
        Date before = getEndDate();
        evt.addMessage ("Expiring pre-authorizations between " + after + " and " + before + " (batch "  + i +")");
        boolean rc = false;
        try {
            db.open();
            // At most LIMIT (500) rows are fetched per batch, so large backlogs are spread over
            // several run iterations.
            List<TranLog> reversables = tlm.getUnsettledTransactions(after, before, LIMIT);
            for (TranLog tl : reversables) {
                // rc becomes true as soon as any row is fetched, even if every reversal then
                // fails, so run keeps looping until a query comes back empty or MAX_TRIES is hit.
                rc = true;
                ISOMsg r = queueTransaction (tl);
                // Only response codes 0000 and 0002 count as success; a null response, meaning
                // nothing came back within TIMEOUT, falls to the error branch.
                if (r != null && ("0000".equals(r.getString(39)) || "0002".equals(r.getString(39)))) {
                    prof.checkPoint(String.format("Reversing %d (%s)", tl.getId (), tl.getItc ()));
                } else {
                    prof.checkPoint(String.format("ERROR Reversing %d (%s)", tl.getId (), tl.getItc ()));
                    // Each failed row is marked in its own short transaction, so earlier marks
                    // stay committed if a later row throws.
                    db.beginTransaction();
                    tl.addFollowUp(new Date(), "Attempted expire failed - batchNumber set to -1");
                    tl.setBatchNumber(-1);
                    db.commit();
                }
            }
        } catch (Exception e) {
            // Any exception, including one from a short ITC or a non-numeric currency code, ends
            // the rest of this batch; rc keeps whatever value it had reached.
            evt.addMessage (e);
        } finally {
            db.close();
            evt.addMessage (prof);
            Logger.log (evt);
        }
        return rc;
    }

    /**
     * Upper bound of the window: now minus "days" (default 30), truncated to midnight of that day.
     */
    private Date getEndDate() {
        return new DateTime()
          .minusDays(getConfiguration().getInt("days", 30))
          .dayOfMonth().roundFloorCopy().toDate();
      }

    /**
     * Lower bound of the window: with defaults days=30 and up-to-days=90, this is midnight 120
     * days ago, so the window covers rows 30 to 120 days old.
     */
    private Date getStartDate() {
        Configuration cfg = getConfiguration();
        int days     = cfg.getInt("days", 30);
        int upToDays = days + cfg.getInt("up-to-days", 90);
        return new DateTime()
          .minusDays(upToDays)
          .dayOfMonth().roundFloorCopy().toDate();
    }

    private ISOMsg queueTransaction (TranLog tl) throws NameRegistrar.NotFoundException, ISOException {
        Context     ctx = new Context();
        InternalISOSource  source = new InternalISOSource();

        ctx.put("REQUEST", createReversal(tl));
        ctx.put("SOURCE", source);
        // Characters 4 and 5 of the ITC pick the transaction name, so an ITC shorter than 6
        // characters throws here.
        ctx.put("TXNNAME", "420." + tl.getItc().substring(4, 6) + ".0000");
        ctx.put("SS", "TRUSTED");
        ctx.put("TIMESTAMP", new Date());
        // The entry is written with a TIMEOUT lease, so the space drops it if no consumer takes it
        // within 30 seconds.
        sp.out (getConfiguration().get("queue"), ctx, TIMEOUT);
        // Waits up to a further TIMEOUT for the response that the processor posts to this source.
        return source.getResponse(TIMEOUT);
    }


    private ISOMsg createReversal (TranLog tl) throws ISOException, NameRegistrar.NotFoundException {
        Date date = new Date();
        ISOMsg m = new ISOMsg ("2420");
        m.set (Constants.JPF_VERSION, Constants.JPOS_CMF_VERSION);
        // The processing code is the two ITC characters followed by "0000".
        m.set (3, tl.getItc().substring(4, 6) + "0000");
        m.set (7, ISODate.getDateTime(date));
        m.set (11, tl.getStan());
        m.set (12, ISODate.formatDate(date, "yyyyMMddHHmmss"));
        m.set (13, ISODate.formatDate(date, "MMdd"));
        // Field 4 takes the original amount, with the stored currency code parsed as a number.
        m.set (new ISOAmount(4, Integer.parseInt(tl.getCurrencyCode ()), tl.getAmount ()));
        SecureDESKey bdk = getBDK (tl.getCard ().getKid());
        // The card's secure data is decrypted with the BDK named by the card's kid. Field 2 gets
        // the PAN from the "P" entry of the decrypted map.
        Map smap = getSSM().customDecryptMap(bdk, tl.getCard().getSecureData());
        m.set (2, (String) smap.get("P"));
        m.set (25, "0000");
        m.set (41, tl.getTid());
        // Field 56 holds "2100" followed by the original STAN and the original local date and
        // time, for example "2100" + stan + "20240102030405".
        m.set (56, String.format ("2100%s%s",
            tl.getStan(),
            ISODate.formatDate(tl.getLocalTransactionDate(), "yyyyMMddHHmmss")
        ));
        return m;
    }

    private SSM getSSM() throws NameRegistrar.NotFoundException {
        return (SSM) NameRegistrar.get("ssm");
    }

    private SecureDESKey getBDK (String bdkName) throws SMException, SecureKeyStore.SecureKeyStoreException {
        try {
            SecureKeyStore  ks = (SecureKeyStore)NameRegistrar.get ("ks");
            return (SecureDESKey) ks.getKey(bdkName);
        } catch (NameRegistrar.NotFoundException e) {
            // A missing "ks" registration is rethrown as SMException, so callers only deal with
            // security-module exceptions.
            throw new SMException (e.getMessage());
        }
    }
}
