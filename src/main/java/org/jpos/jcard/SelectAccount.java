/*
 * Chooses the card's single GL account and publishes it for later participants. The account map of
 * the CARD must hold exactly one entry. Its value becomes ACCOUNT and is set on the TRANLOG, and
 * its key becomes ACCOUNT_CURRENCY. An empty or null map aborts with account.not.found, and more
 * than one entry aborts with sys.error.txn.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.util.Map;

import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.gl.FinalAccount;
import org.jpos.transaction.Context;

public final class SelectAccount extends JCardTxnSupport {
    public int prepare(long id, Serializable context) {
        Context ctx = (Context) context;
        // TRANLOG is read outside the try and must be present, since setAccount is called on it.
        TranLog tl = (TranLog) ctx.get("TRANLOG");
        try {
            DB db = getDB(ctx);
            Card card = (Card) ctx.get("CARD");
            assertNotNull(card, "card.not.found");

            FinalAccount acct = getFinalAccount(card);
            String acctCurrency = getAccountCurrency(card);
            
            // Reloads the account state from the database session before it is attached to the
            // tranlog and context.
            db.session().refresh(acct);
            tl.setAccount(acct);
            ctx.put("ACCOUNT", acct);
            ctx.put("ACCOUNT_CURRENCY", acctCurrency);
            return PREPARED | NO_JOIN;
        } catch (BLException e) {
            ctx.put("RC", e.getMessage());
            if (e.getDetail()!=null)
                ctx.put("EXTRC", e.getDetail());
            return ABORTED;
        } catch (Throwable t) {
            ctx.log (t);
            return ABORTED;
        } finally {
            checkPoint(ctx);
        }
    }

    private FinalAccount getFinalAccount(Card card) throws BLException {
        return getAccount(card).getValue();
    }

    private String getAccountCurrency(Card card) throws BLException {
        return getAccount(card).getKey();
    }

    /**
     * The map is read again on each call, so the getters above query it twice. Because a map of
     * size 1 is enforced, findFirst always has a value.
     */
    private Map.Entry<String, FinalAccount> getAccount(Card card) throws BLException {
        Map<String, FinalAccount> accounts = card.getAccounts();

        if (accounts != null && !accounts.isEmpty()) {
            if (accounts.size() > 1) {
                throw new BLException("sys.error.txn", "Multiple accounts are not supported (card/cardholder can only have one account)");
            }

            return accounts.entrySet().stream().findFirst().get();
        } else {
            throw new BLException("account.not.found");
        }
    }
}
