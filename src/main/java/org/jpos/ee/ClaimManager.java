/*
 * Saves, updates and queries Claim rows through the DB's current session. A claim is found by its
 * tranlog link, or claims are filtered by an optional status and date range.
 */
package org.jpos.ee;

import java.util.List;
import java.util.Optional;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class ClaimManager extends DBManager<Claim> {

    private static final String TRANLOG_FIELD = "tranlog";

    public ClaimManager(DB db) {
        super(db, Claim.class);
    }

    public void save(Claim claim) {
        db.save(claim);
    }

    /**
     * Builds a JPA criteria query on the tranlog property and caps it at one row, so with several
     * matches any one of them may come back; no match gives Optional.empty().
     */
    public Optional<Claim> getByTranLog(long id) {
        CriteriaBuilder cb = db.session().getCriteriaBuilder();
        CriteriaQuery<Claim> cq = cb.createQuery(Claim.class);
        Root<Claim> root = cq.from(Claim.class);
        cq.where(cb.equal(root.get(TRANLOG_FIELD), id));
        return db.session().createQuery(cq).setMaxResults(1).getResultList().stream().findFirst();
    }

    public List<Claim> findByStatusAndDateRange(Claim.Status status, DateRange range) {
        Criteria crit = db.session().createCriteria(Claim.class);
        // Each filter is added only when its argument is non-null, so passing both as null returns
        // every claim; status is matched against its toString text.
        Optional.ofNullable(status).ifPresent(s -> crit.add(Restrictions.eq("status", s.toString())));
        // between is inclusive and both bounds are midnight, so a range from day D to day D+2
        // matches D 00:00 through D+2 00:00 and leaves out the rest of day D+2.
        Optional.ofNullable(range).ifPresent(r -> crit.add(Restrictions.between("date", r.from().atStartOfDay(),
                r.to().atStartOfDay())));
        return crit.list();
    }

    public void update(Claim claim) {
        Session session = db.session();
        session.update(claim);
    }


}
