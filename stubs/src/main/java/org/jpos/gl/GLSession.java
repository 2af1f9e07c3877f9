// Stand-in for org.jpos.gl.GLSession (miniGL), written from this project's callers.
package org.jpos.gl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.jpos.ee.DB;

/** Ledger operations in the caller's Hibernate session; nothing here begins or commits a transaction. */
public class GLSession {
    private final DB db;

    public GLSession(DB db) {
        this.db = db;
    }

    public Account getChart(String code) {
        return session().createQuery("from Account a where a.code = :code and a.root is null", Account.class)
          .setParameter("code", code).uniqueResult();
    }

    public Journal getJournal(String name) {
        return session().createQuery("from Journal j where j.name = :name", Journal.class)
          .setParameter("name", name).uniqueResult();
    }

    public Account getAccount(Account chart, String code) {
        return find(Account.class, chart, code);
    }

    public FinalAccount getFinalAccount(Account chart, String code) {
        return find(FinalAccount.class, chart, code);
    }

    public FinalAccount getFinalAccount(String chart, String code) {
        return find(FinalAccount.class, getChart(chart), code);
    }

    public CompositeAccount getCompositeAccount(String chart, String code) {
        return find(CompositeAccount.class, getChart(chart), code);
    }

    /** Pessimistic lock on the account row, held until the caller's transaction ends. */
    public void lock(Journal journal, Account acct) {
        // The journal argument is ignored here and the account row itself is locked, unlike
        // miniGL, which locks a per-journal account lock record.
        session().buildLockRequest(LockOptions.UPGRADE).lock(acct);
    }

    /** Balance of {@code acct} in {@code journal} over the set of {@code layers}, including what this session posted. */
    public BigDecimal getBalance(Journal journal, Account acct, short[] layers) {
        BigDecimal credits = sum(GLCredit.class, journal, acct, layers);
        BigDecimal debits = sum(GLDebit.class, journal, acct, layers);
        return acct.isDebit() ? debits.subtract(credits) : credits.subtract(debits);
    }

    public BigDecimal createBalanceCache(Journal journal, Account acct, short[] layers) {
        // Only computes the balance and stores nothing, unlike miniGL, which also saves a balance
        // cache entry.
        return getBalance(journal, acct, layers);
    }

    /** Saves {@code txn} with its entries in the caller's session; refuses it if debits and credits differ. */
    public void post(Journal journal, GLTransaction txn) throws GLException {
        // Unlike miniGL's post, this makes no permission check and no journal-state check before
        // saving.
        BigDecimal debits = BigDecimal.ZERO;
        BigDecimal credits = BigDecimal.ZERO;
        for (GLEntry e : txn.getEntries()) {
            e.setTransaction(txn);
            if (e.isCredit())
                credits = credits.add(e.getAmount());
            else
                debits = debits.add(e.getAmount());
        }
        if (debits.compareTo(credits) != 0)
            throw new GLException("Transaction does not balance: debits=" + debits + " credits=" + credits);
        txn.setJournal(journal);
        txn.setTimestamp(new Date());
        session().save(txn);
    }

    private <T extends Account> T find(Class<T> type, Account chart, String code) {
        if (chart == null)
            return null;
        return session().createQuery("from " + type.getName() + " a where a.root = :chart and a.code = :code", type)
          .setParameter("chart", chart).setParameter("code", code).uniqueResult();
    }

    private BigDecimal sum(Class<? extends GLEntry> side, Journal journal, Account acct, short[] layers) {
        List<Short> l = new ArrayList<>();
        for (short s : layers)
            l.add(s);
        BigDecimal sum = session().createQuery("select sum(e.amount) from " + side.getName()
          + " e where e.transaction.journal = :journal and e.account = :acct and e.layer in (:layers)", BigDecimal.class)
          .setParameter("journal", journal).setParameter("acct", acct).setParameterList("layers", l).uniqueResult();
        return sum != null ? sum : BigDecimal.ZERO;
    }

    private Session session() {
        return db.session();
    }
}
