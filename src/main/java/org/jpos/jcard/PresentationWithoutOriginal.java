/*
 * Posts a presentation that has no original authorization by first synthesizing authorization
 * entries and then reusing Presentation's build logic. The entry creator is chosen by the
 * debit-to-cardholder setting and by whether the transaction is international. It builds entries
 * from context values prepared here: fee accounts, base amount, layer and zero fees. After
 * buildPresentation, every entry on layer 1000 or above is dropped and the synthesized entries
 * below 1000 are copied in. The posted transaction on the issuer journal therefore holds only
 * entries below layer 1000.
 */
package org.jpos.jcard;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import org.hibernate.Hibernate;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.AccountManager;
import org.jpos.ee.Acquirer;
import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.Issuer;
import org.jpos.ee.TranLog;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLException;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.gl.Journal;
import org.jpos.jcard.helper.ContextHelper;
import org.jpos.jcard.transactional.accountingentry.ARIntAuthAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.ARIntPendingCreditAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.ARLocalAuthAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.ARLocalPendingCreditAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.AccountingEntryCreator;
import org.jpos.transaction.Context;

public class PresentationWithoutOriginal extends Presentation {

    /**
     * False until setConfiguration runs, where the setting defaults to true. True selects the
     * debit creators and layer 1000.
     */
    boolean isDebit = false;

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        isDebit = cfg.getBoolean("debit-to-cardholder", true);
    }

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        TranLog tl = (TranLog) ctx.get("TRANLOG");
        assertNotNull(tl, "sys.error.txn", "Completion: TRANLOG not present");
        Issuer issuer = (Issuer) ctx.get("ISSUER");
        assertNotNull(issuer, "sys.error.txn", "Completion: ISSUER not present");
        Journal journal = issuer.getJournal();
        assertNotNull(journal, "sys.error.db",
                "Journal not found for issuer " + issuer.getId() + " ("
                        + issuer.getName() + ")");


        // Entry order matters: the creator's first entry is used as the cardholder entry and its
        // second as the brand entry.
        List<GLEntry> authorizationEntries = createAuthorizationEntries(ctx);
        GLEntry cardholderEntry = authorizationEntries.get(0);
        GLEntry brandEntry      = authorizationEntries.get(1);
        GLSession gls = getGLSession(ctx);

        // Still goes through getLayerConfirmed, so the synthesized cardholder and brand entries
        // must sit on a layer that maps to a confirmed one.
        GLTransaction presentation = buildPresentation(ctx, cardholderEntry, brandEntry);

        // remove pending authorization layers
        presentation.getEntries().removeIf(this::isPendingLayer);

        // copy non-pending authorization entries
        authorizationEntries.stream()
                .filter(Predicate.not(this::isPendingLayer))
                .forEach(e -> copyEntry(presentation, e));

        presentation.setPostDate((Date) ctx.get("CAPTURE_DATE"));
        presentation.setDetail("Presentation without original");

        ctx.log(presentation.toXML(true));
        gls.post(journal, presentation);
        tl.setGlTransaction(presentation);

        ctx.put("RC", "0000");

        return PREPARED | READONLY | NO_JOIN;
    }

    /**
     * The base pending layer handed to the entry creators: 1000 for debit, 6000 for credit.
     */
    private short getAuthorizationLayer() {
        if (isDebit) {
            return 1000;
        } else {
            return 6000;
        }
    }

    private List<GLEntry> createAuthorizationEntries(Context ctx) throws BLException, GLException {
        prepareContextForEntriesCreation(ctx);
        AccountingEntryCreator creator  = getEntryCreatorInstance(ctx);
        return creator.createAccountingEntries(ctx);
    }

    private void prepareContextForEntriesCreation(Context ctx) throws BLException {
        Card card = (Card) ctx.get("CARD");
        Acquirer acquirer = (Acquirer) ctx.get("ACQUIRER");

        // Both fee accounts are initialized here so the creators receive loaded objects rather
        // than lazy proxies.
        FinalAccount issuerFeeAcct = card.getCardProduct().getFeeAccount();
        Hibernate.initialize(issuerFeeAcct);
        ctx.put("ISSUER_FEE_ACCOUNT", issuerFeeAcct);

        FinalAccount acquirerFeeAcct = acquirer.getFeeAccount();
        Hibernate.initialize(acquirerFeeAcct);
        ctx.put("ACQUIRER_FEE_ACCOUNT", acquirerFeeAcct);

        ctx.put("AMOUNT_ACCOUNTING_ENTRY", ContextHelper.getBaseAmount(ctx));
        ctx.put("LAYER", getAuthorizationLayer());

        // Fees are set to zero so the synthesized authorization carries no issuer or acquirer fee.
        ctx.put("ISSUER_FEE", BigDecimal.ZERO);
        ctx.put("ACQUIRER_FEE", BigDecimal.ZERO);

    }

    /**
     * Any layer from 1000 up counts as pending, which covers both the 1000 and 6000 ranges.
     */
    private boolean isPendingLayer(GLEntry e) {
        return e.getLayer() >= 1000;
    }

    /**
     * Four combinations: debit or credit by configuration, international or local by context. Only
     * the international creators get an AccountManager.
     */
    private AccountingEntryCreator getEntryCreatorInstance(Context ctx) throws BLException {
        boolean isInternational = ContextHelper.isInternationalTransaction(ctx);
        if (isDebit) {
            return isInternational ? getArIntAuthAccountingEntryCreator(ctx) : getArLocalAuthAccountingEntryCreator();
        } else {
            return isInternational ? getArIntPendingCreditAccountingEntryCreator(ctx) : getArLocalPendingCreditAccountingEntryCreator();
        }
    }


    /**
     * Protected factory methods let subclasses substitute the creators.
     */
    protected ARIntAuthAccountingEntryCreator getArIntAuthAccountingEntryCreator(Context ctx) {
        return new ARIntAuthAccountingEntryCreator(new AccountManager(getDB(ctx)));
    }

    protected ARLocalAuthAccountingEntryCreator getArLocalAuthAccountingEntryCreator() {
        return new ARLocalAuthAccountingEntryCreator();
    }

    protected ARIntPendingCreditAccountingEntryCreator getArIntPendingCreditAccountingEntryCreator(Context ctx) {
        return new ARIntPendingCreditAccountingEntryCreator(new AccountManager(getDB(ctx)));
    }

    protected ARLocalPendingCreditAccountingEntryCreator getArLocalPendingCreditAccountingEntryCreator() {
        return new ARLocalPendingCreditAccountingEntryCreator();
    }

    /**
     * Copies an entry into the presentation with the same account, amount, detail, side and layer.
     */
    private void copyEntry(GLTransaction presentation, GLEntry e) {
        presentation.createGLEntry(e.getAccount(), e.getAmount(), e.getDetail(), e.isCredit(), e.getLayer());
    }

}
