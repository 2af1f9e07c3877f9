/*
 * Transaction participant that, during prepare, posts one GL transaction built by an
 * accounting-entry creator. It takes the DB and GL session from the context and creates a
 * GLTransaction named after the transaction id and dated with the context's CAPTURE_DATE. It gets
 * the entries from the creator, links each to the transaction and posts it to the "jcard" journal.
 * The internal-SOR flag in the issuer configuration, checked on each prepare, decides which
 * creator is used.
 */
package org.jpos.jcard.sicore;

import java.util.Date;
import java.util.List;

import org.jpos.core.Environment;
import org.jpos.ee.AccountManager;
import org.jpos.ee.DB;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLException;
import org.jpos.gl.GLSession;
import org.jpos.gl.GLTransaction;
import org.jpos.gl.Journal;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.helper.IssuerConfigurations;
import org.jpos.jcard.transactional.accountingentry.AccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.ExternalSorSicoreAccountingEntryCreator;
import org.jpos.jcard.transactional.accountingentry.InternalSorSicoreAccountingEntryCreator;
import org.jpos.transaction.Context;
import org.jpos.wrapper.EnvironmentWrapper;

public class CreateSicoreAccountingEntry extends JCardTxnSupport {

    private final IssuerConfigurations issuerConfigurations;

    public CreateSicoreAccountingEntry() {
        super();
        // The issuer configuration is bound once, at construction, to the global Environment.
        this.issuerConfigurations = new IssuerConfigurations(new EnvironmentWrapper(Environment.getEnvironment()));
    }

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        getDB(ctx);
        GLSession gls = getGLSession(ctx);
        Journal journal = getJournal(gls);

        var txn = new GLTransaction("Sicore " + id);
        // CAPTURE_DATE must hold a Date, or the cast throws ClassCastException.
        txn.setPostDate((Date) ctx.get("CAPTURE_DATE"));

        AccountingEntryCreator accountingSeat = getAccountingSeat(ctx);

        List<GLEntry> entries = accountingSeat.createAccountingEntries(ctx);
        // Both sides are linked before posting: each entry points to txn and is added to txn's
        // entry list.
        entries.forEach(i -> i.setTransaction(txn));

        txn.getEntries().addAll(entries);

        gls.post(journal, txn);

        // NO_JOIN and READONLY keep this participant out of the commit and abort phases; all its
        // work, including the post, happens in prepare.
        return PREPARED | NO_JOIN | READONLY;
    }

    private AccountingEntryCreator getAccountingSeat(Context ctx) {
        var db = getDB(ctx);
        // A new creator and AccountManager are built for each call, over the DB taken from the
        // context.
        return issuerConfigurations.isInternalSor() ? createInternalSorAccountingCreator(db) : createExternalSorAccountingCreator(db);
    }

    private AccountingEntryCreator createInternalSorAccountingCreator(DB db) {
        return new InternalSorSicoreAccountingEntryCreator(new SicoreTaxAccountsProvider(), new AccountManager(db));
    }

    private AccountingEntryCreator createExternalSorAccountingCreator(DB db) {
        return new ExternalSorSicoreAccountingEntryCreator(new SicoreTaxAccountsProvider(), new AccountManager(db));
    }

    private Journal getJournal(GLSession glSession) throws GLException {
        return glSession.getJournal("jcard");
    }
}
