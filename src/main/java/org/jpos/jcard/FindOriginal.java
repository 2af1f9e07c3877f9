/*
 * Locates the earlier approved transaction that the current request refers to and stores it under
 * ORIGINAL_TRANLOG. setConfiguration turns a "fields" setting into a set of match flags. doPrepare
 * then builds a Hibernate Criteria from those flags, the current TRANLOG and context values, takes
 * the newest hit and optionally locks it. When nothing matches, it either returns null for a MOTO
 * reversal timeout or raises an alert and a BLException. The participant only reads in prepare, so
 * commit and abort do nothing.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.HibernateException;
import org.hibernate.LockOptions;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISOMsg;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.transaction.Context;

public class FindOriginal
    extends JCardTxnSupport
{

    /**
     * These defaults apply only until setConfiguration runs, which resets every flag from the
     * "fields" setting.
     */
    private boolean checkStan = true;
    private boolean checkCurrency = true;
    private boolean checkAmount = true;
    private boolean checkCard = true;
    private boolean checkOriginalTransactionTimestamp = true;
    private boolean checkMid = false;
    private boolean checkTid = false;
    private boolean checkAcquirer = false;
    private boolean checkRrn = false;
    private boolean checkApprovalNumber = true;
    private boolean checkRrnOrApprovalNumber = false;
    private boolean checkLifeCycle = false;
    @Override
    public void commit (long id, Serializable o) { }
    @Override
    public void abort (long id, Serializable o) { }

    @Override
    public void setConfiguration (Configuration cfg) throws ConfigurationException {
        super.setConfiguration (cfg);
        // Matching is by substring, so "rrn-or-approvalnumber" also sets checkRrn and
        // checkApprovalNumber. The combined check takes precedence in generateSearch whenever the
        // current record has an RRN.
        String fields = cfg.get("fields").toLowerCase();
        checkStan = fields.contains("stan");
        checkRrnOrApprovalNumber = fields.contains("rrn-or-approvalnumber");
        checkRrn = fields.contains("rrn");
        checkApprovalNumber = fields.contains("approvalnumber");
        checkAmount = fields.contains("amount");
        checkCurrency = fields.contains("currency");
        checkOriginalTransactionTimestamp = fields.contains("original-tx-timestamp");
        checkCard = fields.contains("card");
        checkMid = fields.contains("mid");
        checkTid = fields.contains("tid");
        checkAcquirer = fields.contains("acquirer");
        checkLifeCycle = fields.contains("lifecycle");

    }
    @Override
    protected int doPrepare (long id, Context ctx)
      throws Exception
    {
        TranLog tl       = (TranLog) ctx.get ("TRANLOG");
        ISOMsg request    = (ISOMsg) ctx.get ("REQUEST");

        assertNotNull (tl, "sys.error.txn", "FindOriginal: TRANLOG not present");
        assertNotNull (request, "sys.error.txn", "FindOriginal: REQUEST not present");
        // The window is in seconds with a default of 86400, so by default only originals logged in
        // the last 24 hours qualify.
        final Date startDate = new Date(System.currentTimeMillis() - cfg.getLong("window", 86400) * 1000);

        // An explicit original-itc setting may list several comma-separated prefixes; otherwise
        // the prefix is built from the context by generateDefaultOriginalItc.
        String originalItc = cfg.get("original-itc", generateDefaultOriginalItc(ctx));

        // lock defaults to true, so the original row stays locked until the database transaction
        // ends unless it is configured off.
        final TranLog original = findOriginal(ctx, tl, originalItc, startDate, cfg.getBoolean("lock", true));
        ctx.put ("ORIGINAL_TRANLOG", original);
        return PREPARED | NO_JOIN | READONLY;
    }

    /**
     * Returns the newest matching record, possibly locked, or null only when MOTO_TXN_TYPE is
     * REVERSAL_TIMEOUT (compared case-insensitively). Any other miss puts an alert in the context,
     * logs the criteria and throws original.not.found.
     */
    private TranLog findOriginal(Context ctx, TranLog tl, String originalItc, Date startDate, boolean lock) throws HibernateException, BLException {
        final DB db = getDB(ctx);
        final Criteria search = generateSearch (startDate, originalItc, ctx, tl, db);
        final List<TranLog> originalTranLogs = (List<TranLog>) search.list();
        if (!originalTranLogs.isEmpty()) {
            TranLog otl = originalTranLogs.get(0);
            if (otl != null && lock) {
                // UPGRADE requests a pessimistic write lock, so concurrent transactions touching
                // the same original wait for it.
                db.session().buildLockRequest(LockOptions.UPGRADE).lock(otl);
            }
            return otl;
        }
        Optional<String> optionalMotoTxType = Optional.ofNullable(ctx.getString("MOTO_TXN_TYPE"));
        if(optionalMotoTxType.isPresent() && optionalMotoTxType.get().equalsIgnoreCase("REVERSAL_TIMEOUT")) {
            ctx.log("---- original MOTO TXN not found ----");
            ctx.log(search);
            return null;
        }
        ctx.put("ALERT", new Alert(getClass().getName(), AlertCode.J03009));
        ctx.log("---- original not found ----");
        ctx.log(search);
        throw new BLException("original.not.found");
    }

    /**
     * Every enabled check narrows the query with AND. Checks keyed on a nullable TranLog field are
     * skipped when that field is null, while the timestamp, STAN, approval number, lifecycle and
     * currency checks are added even with a null value.
     */
    private Criteria generateSearch(Date startDate, String originalItc, Context ctx, TranLog tl, DB db) {
        Disjunction disjunction = generateItcDisjunction(originalItc);

        Criteria crit=db.session()
          .createCriteria (TranLog.class)
          .add (disjunction)
          .add (Restrictions.in ("irc", (Object[]) new String[]{"0000","0002","8444","9110"}))
          .add (Restrictions.ge ("date", startDate ));

        if (checkCard && ctx.get("CARD") != null) {
            crit = crit.add (Restrictions.eq ("card", ctx.get("CARD")));
        }
        if (checkMid && tl.getMid() != null) {
            crit = crit.add(Restrictions.eq("mid", tl.getMid()));
        }
        if (checkTid && tl.getTid() != null) {
            crit = crit.add(Restrictions.eq("tid", tl.getTid()));
        }
        if (checkOriginalTransactionTimestamp) {
            crit = crit.add(Restrictions.eq("localTransactionDate", ctx.get("ORIGINAL_TIMESTAMP")));
        }
        if(checkStan) {
            crit = crit.add(Restrictions.eq("stan", ctx.getString("ORIGINAL_STAN")));
        }
        // When the current record has an RRN, either the RRN or the approval number may match.
        // Without an RRN, the separate rrn and approval-number checks below decide.
        if(checkRrnOrApprovalNumber && tl.getRrn() != null) {
            crit.add(Restrictions.or(
                    Restrictions.eq("rrn", tl.getRrn()),
                    Restrictions.eq("approvalNumber", tl.getApprovalNumber()))
            );
        }
        else {
            if(checkRrn && tl.getRrn() != null) {
                crit.add(Restrictions.eq("rrn", tl.getRrn()));
            }
            if (checkApprovalNumber) {
                crit.add(Restrictions.eq("approvalNumber", tl.getApprovalNumber()));
            }
        }
        if (checkLifeCycle) {
            // The original must share the lifecycle trace and indicator and carry sequence "00".
            crit.add(Restrictions.and(new Criterion[]{
                    Restrictions.eq("lifecycleTrace", tl.getLifecycleTrace()),
                    Restrictions.eq("lifecycleSequence", "00"),
                    Restrictions.eq("lifecycleIndicator", tl.getLifecycleIndicator())}));
        }

        if(checkAmount && tl.getAmount() != null) {
            crit = crit.add(Restrictions.eq("amount", tl.getAmount()));
        }

        if(checkCurrency) {
            crit = crit.add(Restrictions.eq("currencyCode", tl.getCurrencyCode()));
        }
        if (checkAcquirer && tl.getAcquirer() != null) {
            crit = crit.add(Restrictions.eq("acquirer", tl.getAcquirer()));
        }
        // Results are sorted by highest id first and limited to one, so the most recently inserted
        // match wins when several qualify.
        crit = crit.addOrder (Order.desc ("id"))
                .setMaxResults(1);
        // Both account associations are fetched in the same query, so callers can use them without
        // further loads.
        crit.setFetchMode ("account",  FetchMode.JOIN);
        crit.setFetchMode ("account2", FetchMode.JOIN);
        return crit;
    }

    /**
     * Each comma-separated ITC becomes a prefix LIKE, and they are joined with OR; for
     * "100.00,200.00" the query matches itc LIKE '100.00%' OR itc LIKE '200.00%'.
     */
    private Disjunction generateItcDisjunction(String originalItc) {
        String[] itcList = originalItc.split(",");
        SimpleExpression[] restrictions = Arrays.stream(itcList)
                .<SimpleExpression>map(itc -> Restrictions.like("itc", itc, MatchMode.START))
                .toArray(SimpleExpression[]::new);
        return Restrictions.disjunction(restrictions);
    }

    /**
     * Builds "MTI.type", so ORIGINAL_MTI 100 and PCODE_TXN_TYPE 00 give "100.00"; a missing value
     * appears as the text "null".
     */
    private String generateDefaultOriginalItc(Context ctx) {
        return ctx.getString("ORIGINAL_MTI") + "." +
                ctx.getString("PCODE_TXN_TYPE");
    }
}
