/*
 * Finds a single Mcc entity by its code with a Criteria API query on the DB session.
 */
package org.jpos.ee;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.query.Query;

public class MccManager extends DBManager<Mcc> {

    public MccManager(DB db) {
        super(db, Mcc.class);
        // Assigns the same DB that the superclass constructor already received.
        this.db = db;
    }
    
    /**
     * Limits the query to one row and returns it, or null when no Mcc has that code; if several
     * share a code, the one returned is not fixed because the query has no ordering.
     */
    public Mcc getTccByMccCode(String mcc) {
        CriteriaBuilder cb = db.session().getCriteriaBuilder();
        CriteriaQuery<Mcc> cq = cb.createQuery(Mcc.class);
        Root<Mcc> root = cq.from(Mcc.class);
        cq.where(cb.equal(root.get("code"), mcc));
        
        Query<Mcc> q = db.session().createQuery(cq);
        q.setMaxResults(1);
        return q.getResultList().stream().findAny().orElse(null);
    }
}
