/*
 * Loads, saves and deletes UsageLimitAccount links through the DB session, with a lookup by
 * FinalAccount returning at most one link or null.
 */
package org.jpos.ee;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.query.Query;
import org.jpos.gl.FinalAccount;

public class UsageLimitAccountManager extends DBManager<UsageLimitAccount> {

    public UsageLimitAccountManager(DB db) {
        super(db, UsageLimitAccount.class);
        this.db = db;
    }

    /**
     * Session.get returns null when no row has this id.
     */
    public UsageLimitAccount getById(long id) {
        return db.session().get(UsageLimitAccount.class, id);
    }

    /**
     * Returns one link for the account or null; no ordering is set, so with several links which
     * one comes back is not fixed.
     */
    public UsageLimitAccount getByAccount(FinalAccount account) {
        CriteriaBuilder cb = db.session().getCriteriaBuilder();
        CriteriaQuery<UsageLimitAccount> cq = cb.createQuery(UsageLimitAccount.class);
        Root<UsageLimitAccount> root = cq.from(UsageLimitAccount.class);
        cq.where(
                cb.equal(root.get("finalAccount"), account)
        );

        Query<UsageLimitAccount> q= db.session().createQuery(cq);

        q.setMaxResults(1);
        return q.getResultList().stream()
                .findAny()
                .orElse(null);
    }

    public void saveOrUpdate(UsageLimitAccount usageLimitAccount) {
        db.saveOrUpdate(usageLimitAccount);
    }

    /**
     * The delete runs when the session flushes, not at this call.
     */
    public void remove(UsageLimitAccount account) {
        db.session().remove(account);
    }
}
