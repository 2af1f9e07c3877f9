/*
 * When check-duplicate is enabled, aborts the transaction if the transaction log already holds an
 * entry from the last three days with the same ITC, STAN and card. The query takes these values
 * from the current TRANLOG and the CARD in the context. When check-rrn is on and the TRANLOG has
 * an RRN, the RRN must match too. A match sets RC to duplicate.entity and votes ABORTED.
 */
package org.jpos.jcard;

import java.util.Calendar;
import java.util.Date;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.transaction.Context;

public class CheckDuplicate extends JCardTxnSupport {

    // Si es false no hace duplicate check
    private boolean dupeCheck;
    /**
     * Read from check-rrn with a default of false.
     */
    private boolean checkRrn;

    @Override
    public int doPrepare(long id, Context ctx) {
        if (dupeCheck) {
            try {
                DB db           = getDB(ctx);
                TranLog tl      = (TranLog) ctx.get("TRANLOG");
                Criteria crit   = db.session().createCriteria(TranLog.class)
                    .add(Restrictions.ge("date", getDate()))
                    .add(Restrictions.eq("itc", tl.getItc()))
                    .add(Restrictions.eq("stan", tl.getStan()))
                    .add(Restrictions.eq("card", ctx.get("CARD")));

                // A null RRN is left out of the query rather than matched as null, so such
                // transactions fall back to the ITC/STAN/card match.
                if (checkRrn && tl.getRrn() != null)
                    crit.add(Restrictions.eq("rrn", tl.getRrn()));

                crit.addOrder(Order.desc("date"));
                // Only whether a match exists matters, so at most one row, the newest, is fetched.
                crit.setMaxResults(1);
                ctx.log("---- duplicate check ----");
                ctx.log (crit);
                if (crit.list().size() > 0)
                    throw new BLException ("duplicate.entity", "Duplicate transaction received");
                return PREPARED | NO_JOIN;
            } catch (BLException e) {
                ctx.put ("RC", e.getMessage());
                if (e.getDetail () !=  null)
                    ctx.put ("EXTRC", e.getDetail ());
            } catch (Throwable t) {
                ctx.log ("doPrepare exception in " + this.getClass().getName());
                ctx.log (t);
                warn(t);
            }
            // Returns ABORTED without NO_JOIN, unlike the success path.
            return ABORTED;
        }

        return PREPARED | NO_JOIN;
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        // Read without an explicit default, unlike check-rrn.
        dupeCheck = cfg.getBoolean("check-duplicate");
        checkRrn = cfg.getBoolean("check-rrn", false);
        super.setConfiguration(cfg);
    }

    /**
     * The window start is exactly three days before now with the time of day kept; called at 10:00
     * on the 10th, it returns 10:00 on the 7th.
     */
    private Date getDate () {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -3);
        return c.getTime();
    }
}
