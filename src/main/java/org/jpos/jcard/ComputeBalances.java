/*
 * Computes the ledger and available balances of the context's ACCOUNT in the issuer's journal and
 * stores them as LEDGER_BALANCE and AVAILABLE_BALANCE. Along the way it creates balance caches
 * through the GL session for three layer sets. It uses ACCOUNT_CURRENCY when present and the
 * transaction currency otherwise. Being an AbortParticipant, it runs the same computation through
 * prepareForAbort on aborting transactions. With no ACCOUNT, it prepares without doing anything.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import org.jpos.ee.BLException;
import org.jpos.ee.Issuer;
import org.jpos.gl.Account;
import org.jpos.gl.GLSession;
import org.jpos.gl.Journal;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;

public class ComputeBalances extends JCardTxnSupport implements AbortParticipant {
    public ComputeBalances() {
        super();
    }

    @Override
    public int prepare(long id, Serializable context) {
        Context ctx = (Context) context;
        try {
            getDB(ctx);
            GLSession gls = getGLSession (ctx);
            Account acct = (Account) ctx.get ("ACCOUNT");
            if (acct != null) {
                Issuer issuer = (Issuer) ctx.get ("ISSUER");
                Journal journal = issuer.getJournal();
                Date timestamp = (Date) ctx.get("TIMESTAMP");
                assertNotNull(journal, "sys.error.db", "Issuer's journal not found ");
                String accountCurrency = ctx.getString ("ACCOUNT_CURRENCY");
                // A non-numeric ACCOUNT_CURRENCY throws a NumberFormatException, which the
                // Throwable branch logs as an abort.
                short currency = accountCurrency != null ? Short.parseShort (accountCurrency) : getCurrency (ctx);
                if (accountCurrency != null)
                    ctx.put ("CURRENCY_BALANCE", accountCurrency);
                // Layers are offsets from the currency. For currency 840, ledger uses {840},
                // pending uses {840,1840} and available uses {840,1840,2840}.
                short[] pendingLayer = { currency, (short)(currency + 1000)};
                short[] pendingAndCreditLayer = {currency, (short)(currency + 1000), (short)(currency+2000)};
                BigDecimal ledgerBalance = gls.createBalanceCache
                    (journal, acct, new short[] {currency});
                ctx.checkPoint ("create-cache-ledger");
                BigDecimal availableBalance = gls.createBalanceCache
                        (journal, acct, pendingAndCreditLayer);
                ctx.checkPoint ("create-cache-pending-and-credit");
                // Only the cache is wanted here; the returned balance is discarded.
                gls.createBalanceCache
                    (journal, acct, pendingLayer);
                ctx.checkPoint ("create-cache-pending");

                // For debit accounts both balances are sign-flipped, so a raw -100 is stored as
                // 100.
                if (acct.isDebit()) {
                    ledgerBalance = ledgerBalance.negate();
                    availableBalance = availableBalance.negate();
                }
                ctx.put("LEDGER_BALANCE",    ledgerBalance);
                ctx.put("AVAILABLE_BALANCE", availableBalance);
            }
            return PREPARED | NO_JOIN;
        } catch (BLException e) {
            ctx.put("RC", e.getMessage());
            if (e.getDetail() != null)
                ctx.put("EXTRC", e.getDetail());
            // Both failure branches add NO_JOIN, so commit and abort are not called for this
            // participant either way.
            return ABORTED | NO_JOIN;
        } catch (Throwable t) {
            warn (t);
            return ABORTED | NO_JOIN;
        } finally {
            checkPoint(ctx);
        }
    }
    /**
     * On an aborting transaction the same computation runs, so the balances also reach the context
     * in that case.
     */
    public int prepareForAbort(long id, Serializable context) {
        return prepare(id, context);
    }

    public void commit(long id, Serializable context) { }
    public void abort(long id, Serializable context) { }
}
