/*
 * Posts the completion of an earlier authorization as a GL transaction. doPrepare first checks
 * that the original tran log exists and was never voided, reversed or over-presented, then locks
 * it. buildPresentation turns the original's first two entries (cardholder, then brand) into pairs
 * that reverse the pending layer and book the amount on the confirmed layer. It then adds optional
 * balance, adjustment and fee entries, and the result is posted to the original's journal. Finally
 * the new tran log is linked to the original, and the original's presentation id and count are
 * updated.
 */
package org.jpos.jcard;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.LockOptions;
import org.jpos.ee.AccountManager;
import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.ee.TranLog;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLException;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.jcard.helper.AmountHelper;
import org.jpos.transaction.Context;
import org.jpos.util.Tags;

public class Presentation extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        DB db = getDB(ctx);
        TranLog tl = (TranLog) ctx.get("TRANLOG");
        TranLog otl = (TranLog) ctx.get("ORIGINAL_TRANLOG");

        assertNotNull(tl, "sys.error.txn", "Presentation: TRANLOG not present");
        assertNotNull(otl, "sys.error.txn", "Presentation: ORIGINAL_TRANLOG not present");
        assertTrue(otl.getVoidCount() == 0, "previously.voided");
        assertTrue(otl.getReversalCount() == 0, "previously.reversed");

        // Allows up to MULTIPLE_RECORDS_COUNT presentations, default 1. With 3, counts 0, 1 and 2
        // pass and a fourth presentation is rejected.
        Integer recordCount = ctx.get("MULTIPLE_RECORDS_COUNT", 1);
        assertTrue(recordCount >= otl.getPresentationCount() + 1, "previously.presented");

        GLSession gls = getGLSession(ctx);
        // An upgrade lock on the original row means concurrent presentations read and bump its
        // count one at a time.
        db.session().buildLockRequest(LockOptions.UPGRADE).lock(otl);
        tl.setRefId(otl);
        // Assumes the original GL transaction holds the cardholder entry first and the brand entry
        // second.
        GLEntry cardholderEntry = otl.getGlTransaction().getEntries().get(0);
        GLEntry brandEntry = otl.getGlTransaction().getEntries().get(1);
        GLTransaction presentation = buildPresentation(ctx, cardholderEntry, brandEntry);
        presentation.setPostDate((Date) ctx.get("CAPTURE_DATE"));
        presentation.setDetail(otl.getGlTransaction().getDetail() + " completion");
        ctx.log(presentation.toXML(true));
        gls.post(otl.getGlTransaction().getJournal(), presentation);
        tl.setGlTransaction(presentation);

        otl.setPresentationId(tl.getId());
        // The stored count is capped at 1000.
        otl.setPresentationCount(Math.min(otl.getPresentationCount() + 1, 1000));
        ctx.put("RC", "0000");
        return PREPARED | READONLY | NO_JOIN;
    }

    /**
     * Amounts come from the context with defaults: the cardholder amount defaults to the original
     * cardholder entry, the brand difference to zero, and adjustments and fees to empty lists. The
     * balance accounts set by PresentationBalanceAccount may be null.
     */
    protected GLTransaction buildPresentation(Context ctx, GLEntry cardholderEntry, GLEntry brandEntry) throws BLException {
        GLTransaction presentation = new GLTransaction();
        BigDecimal presentationAmount = AmountHelper.getAmountCtx(ctx);
        FinalAccount transferAccount = (FinalAccount) ctx.get("PRESENTATION_BALANCE_CARDHOLDER_ACC");
        FinalAccount exchangeAccount = (FinalAccount) ctx.get("PRESENTATION_BALANCE_BRAND_ACC");
        confirmCardholderAccountEntry(presentation, transferAccount, cardholderEntry,
                ctx.get("CARDHOLDER_PRESENTATION_AMOUNT", cardholderEntry.getAmount()));
        confirmBrandAccountEntry(presentation, exchangeAccount, brandEntry,
                ctx.get("BRAND_AUTHORIZATION_PRESENTATION_DIFF", BigDecimal.ZERO),
                presentationAmount, ctx.get("BRAND_ADJUST_ENTRIES", Collections.emptyList()));
        registerInterchangeFees(ctx, presentation);
        return presentation;
    }

    protected void registerInterchangeFees(Context ctx, GLTransaction completion) {
        List<GLEntry>  entries = ctx.get("FEES_ENTRIES", Collections.emptyList());
        entries.forEach(e -> completion.createGLEntry(e.getAccount(), e.getAmount(), e.getDetail(), e.isCredit(), e.getLayer()));
    }

    /**
     * Looks up the account only when it is required, and returns null otherwise.
     */
    protected FinalAccount getAccount(AccountManager manager, String sysKey, boolean required) throws BLException, GLException {
        if (required) {
            return manager.findFinalAcctBySysConfigKey(sysKey);
        }
        return null;
    }

    protected void confirmBrandAccountEntry(GLTransaction txn, FinalAccount balanceAccount,
                                            GLEntry e, BigDecimal diffAmount,
                                            BigDecimal presentationAmount, List<GLEntry> adjusts) throws BLException {
        // Reverses the authorized brand amount (presentation plus difference) on the pending
        // layer, then books only the presentation amount as confirmed. For example, 100 presented
        // with a diff of 5 gives -105 on layer 1002 and +100 on layer 2.
        BigDecimal reverseAmount = presentationAmount.add(diffAmount);
        txn.createGLEntry(e.getAccount(), reverseAmount.negate(), e.getDetail(), e.isCredit(), e.getLayer());
        GLEntry confirm = txn.createGLEntry(e.getAccount(), presentationAmount, e.getDetail(), e.isCredit(), getLayerConfirmed(e.getLayer()));
        confirm.setTags(new Tags("P_BRAND"));

        //set new  entries adjustments
        for (GLEntry a : adjusts) {
            // Adjustments are booked on the brand entry's confirmed layer, not on their own layer.
            txn.createGLEntry(a.getAccount(), a.getAmount(), a.getDetail(), a.isCredit(), getLayerConfirmed(e.getLayer()));
        }
        if (balanceAccount != null) {
            balanceEntry(txn, e, balanceAccount, reverseAmount);
        }
    }



    protected void confirmCardholderAccountEntry(GLTransaction txn, FinalAccount balanceAccount, GLEntry e, BigDecimal amount)
            throws BLException {
        // A zero cardholder amount adds no entries at all, including balance entries.
        if (amount.compareTo(BigDecimal.ZERO) == 0) return;
        txn.createGLEntry(e.getAccount(), amount.negate(), e.getDetail(), e.isCredit(), e.getLayer());
        GLEntry confirm = txn.createGLEntry(e.getAccount(), amount, e.getDetail(), e.isCredit(), getLayerConfirmed(e.getLayer()));
        if (balanceAccount != null) {
            balanceEntry(txn, e, balanceAccount, amount);
        }
        confirm.setTags(new Tags("P_CARDHOLDER"));
    }

    /**
     * Books the amount on the balance account twice: pending layer on the entry's side, confirmed
     * layer on the opposite side. This mirrors the pair booked on the entry's own account.
     */
    protected void balanceEntry(GLTransaction txn, GLEntry e, FinalAccount balanceAccount, BigDecimal amount)
            throws BLException {
        txn.createGLEntry(balanceAccount, amount, e.getDetail(), e.isCredit(), e.getLayer());
        txn.createGLEntry(balanceAccount, amount, e.getDetail(), !e.isCredit(), getLayerConfirmed(e.getLayer()));
    }

    /**
     * Maps a pending layer to its confirmed one: 1001–1999 minus 1000 and 6001–6999 minus 6000, so
     * 6840 becomes 840. Layers 1000, 6000 and any other value raise BLException, which fails the
     * build.
     */
    private short getLayerConfirmed(short layer) throws BLException {
        if (layer > 1000 && layer <= 1999) {
            return (short) (layer - 1000);
        } else if (layer > 6000 && layer <= 6999) {
            return (short) (layer - 6000);
        }
        throw new BLException(String.format("Can't get layer confirmed of %d", layer));
    }

}
