/*
 * Rejects a debit TranLog that would take its card past a limit of an active velocity profile of
 * its card product. Each matching profile loads the card's approved debits in a window ending at
 * the TranLog's date. It compares how many there are before this debit, and what they add up to
 * once this debit is included. The first profile over a limit ends the check with a BLException.
 */
package org.jpos.ee;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/** Checks a debit against the velocity profiles of its card product. */
public class VelocityManager {
    private final DB db;

    public VelocityManager(DB db) {
        this.db = db;
    }

    /** @throws BLException velocity.limit.exceeded when tl would go over a limit of an active profile */
    public void validate(TranLog tl) throws BLException {
        CardProduct cp = tl.getCardProduct();
        // Credits, and TranLogs with no card product, pass without any check.
        if (cp == null || !tl.isDebit())
            return;
        for (VelocityProfile vp : cp.getVelocityProfiles()) {
            // A profile with a currency applies only to TranLogs in that currency; a null currency
            // applies to all.
            if (!vp.isActive() || vp.getCurrencyCode() != null && !vp.getCurrencyCode().equals(tl.getCurrencyCode()))
                continue;
            List<TranLog> debits = approvedDebits(tl, new Date(tl.getDate().getTime() - vp.getDays() * CaptureDate.ONEDAY));
            // Counts only the debits already approved: with a limit of 3 and 3 found, this fourth
            // is refused.
            if (vp.getUsageLimit() > 0 && debits.size() >= vp.getUsageLimit())
                throw new BLException("velocity.limit.exceeded", vp.getName() + ": more than " + vp.getUsageLimit() + " transactions");
            BigDecimal total = debits.stream().map(TranLog::getAmount).reduce(tl.getAmount(), BigDecimal::add);
            // Example: with a limit of 100, earlier debits of 60 and 30 plus this 20 give 110 and
            // are refused; a total of exactly 100 passes.
            if (vp.getAmountLimit() != null && total.compareTo(vp.getAmountLimit()) > 0)
                throw new BLException("velocity.limit.exceeded", vp.getName() + ": more than " + vp.getAmountLimit());
        }
    }

    private List<TranLog> approvedDebits(TranLog tl, Date since) {
        return db.session().createQuery("from TranLog where card = :card and date >= :since and irc in ('0000','0002')"
          + " and reversalId is null and voidId is null and currencyCode = :currency", TranLog.class)
          .setParameter("card", tl.getCard()).setParameter("since", since)
          .setParameter("currency", tl.getCurrencyCode()).list()
          .stream().filter(TranLog::isDebit).collect(Collectors.toList());
    }
}
