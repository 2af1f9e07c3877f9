/*
 * Authorization participant that first checks the context holds the tranlog, card, issuer, account
 * and acquirer. It stores the issuer and acquirer fees in the context, builds a GL transaction
 * through AuthorizationAccEntryCreatorFacade and posts it to the issuer's journal. Under the
 * journal and account lock it can cut the amount to the available balance when partial
 * authorization is on, then runs the funds check unless isForcePost is true. Subclasses change the
 * layer offset, the transaction name and the force-post behaviour.
 */
package org.jpos.jcard;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.jpos.ee.Acquirer;
import org.jpos.ee.Card;
import org.jpos.ee.Issuer;
import org.jpos.ee.MoneyAmount;
import org.jpos.ee.TranLog;
import org.jpos.gl.Account;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.gl.Journal;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.helper.ContextHelper;
import org.jpos.jcard.transactional.accountingentry.AuthorizationAccEntryCreatorFacade;
import org.jpos.transaction.Context;

public class Authorization extends JCardTxnSupport {
    public static final String FEE_PREFIX = "Authorization";

    public Authorization() {
        super();
    }

    @Override
    protected int doPrepare (long id, Context ctx) throws Exception {
        TranLog tl = (TranLog) ctx.get ("TRANLOG");
        Card card = (Card) ctx.get ("CARD");
        Issuer issuer = (Issuer) ctx.get ("ISSUER");
        FinalAccount acct = (FinalAccount) ctx.get ("ACCOUNT");
        Acquirer acquirer = (Acquirer) ctx.get ("ACQUIRER");
        assertNotNull (tl, "sys.error.txn", "TRANLOG not present");
        assertNotNull (card, "card.not.found");
        assertNotNull (issuer, "invalid.request", "Issuer not present");
        assertNotNull (acct, "account.not.found");
        assertNotNull (acquirer, "invalid.request", "Acquirer not present");
        Journal journal = issuer.getJournal();
        assertNotNull (journal, "sys.error.db", "Issuer has no journal");

        MoneyAmount amount = ContextHelper.getBaseAmount(ctx);
        // Zero or negative base amounts are rejected before any fee or posting work.
        assertTrue (amount.getAmount().signum() > 0, "invalid.amount", "Amount must be positive");
        MoneyAmount cashback = (MoneyAmount) ctx.get ("CASHBACK_AMOUNT");
        // Cashback is subtracted only when the purchase-only flag is present, and the reduced
        // value replaces AMOUNT so later steps see it.
        if (cashback != null && ctx.hasKey ("PURCHASE_AMOUNT_ONLY_NO_CASHBACK")) {
            amount = amount.subtract(cashback);
            ctx.put ("AMOUNT", amount.getAmount());
        }
        StringBuilder detail = new StringBuilder();
        // The issuer fee is computed on the amount after any cashback subtraction.
        ctx.put ("ISSUER_FEE", calcSurcharge(ctx, card, amount.getAmount(), FEE_PREFIX, detail));
        ctx.put ("ISSUER_FEE_ACCOUNT", card.getCardProduct().getFeeAccount());
        ctx.put ("ACQUIRER_FEE", getAcquirerFee((ISOMsg) ctx.get ("REQUEST"), ctx));
        ctx.put ("ACQUIRER_FEE_ACCOUNT", acquirer.getFeeAccount());
        ctx.put ("LAYER", getLayerOffset());

        GLSession gls = getGLSession(ctx);
        // The lock is taken before the balance read and held through the post, so the check and
        // the posting see the same balance.
        gls.lock (journal, acct);
        GLTransaction txn = createTransaction(id, ctx, amount);
        if (!isForcePost()) {
            if (Boolean.TRUE.equals(ctx.get ("PARTIAL_AUTHORIZATION_SUPPORT"))) {
                // Only the first entry's layers decide which balance counts as available.
                GLEntry e = txn.getEntries().get(0);
                BigDecimal available = gls.getBalance(journal, acct, getAvailableLayers(e));
                // Partial approval needs a positive balance that the full impact would overdraw.
                // With 40 available and an impact of -100 on acct, 40 + -100 < 0, so the amount
                // becomes 40 and the transaction is rebuilt.
                if (available.signum() > 0 && available.add(txn.getImpact(acct, getAvailableLayers(e))).signum() < 0) {
                    amount = MoneyAmount.of(amount.getCurrency(), available);
                    txn = createTransaction(id, ctx, amount);
                    ctx.put ("PARTIAL_AMOUNT", available);
                }
            }
            // Also runs after a partial reduction, so the rebuilt transaction must fit the funds
            // too.
            checkBalances(gls, journal, txn, "not.sufficient.funds", List.<Account>of(acct));
        }
        gls.post (journal, txn);
        tl.setGlTransaction(txn);
        // 0002 marks a partial approval and 0000 a full one.
        ctx.put ("RC", ctx.hasKey("PARTIAL_AMOUNT") ? "0002" : "0000");
        ctx.put ("APPROVAL_NUMBER", getRandomAuthNumber());
        return PREPARED | NO_JOIN;
    }

    private GLTransaction createTransaction (long id, Context ctx, MoneyAmount amount) throws Exception {
        // The facade reads the amount from the context, so it is stored there first. A second call
        // after a partial reduction overwrites it.
        ctx.put ("AMOUNT_ACCOUNTING_ENTRY", amount);
        AuthorizationAccEntryCreatorFacade facade = new AuthorizationAccEntryCreatorFacade();
        List<GLEntry> entries = ContextHelper.isInternationalTransaction(ctx) ?
          facade.createForIntAuth(ctx) : facade.createForLocalAuth(ctx);
        GLTransaction txn = new GLTransaction (getTransactionName() + " " + id);
        txn.setPostDate ((Date) ctx.get ("CAPTURE_DATE"));
        // Each entry gets its link to the transaction before being added to it.
        entries.forEach(e -> e.setTransaction(txn));
        txn.getEntries().addAll(entries);
        return txn;
    }

    /**
     * Authorization postings are offset by layer 1000, and subclasses may override this value.
     */
    protected short getLayerOffset() {
        return 1000;
    }

    protected String getTransactionName() {
        return "Authorization";
    }

    protected boolean isForcePost() {
        return false;
    }
}
