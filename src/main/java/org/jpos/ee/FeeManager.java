/*
 * Looks up Fee rows through the DB session. findByType picks one fee of a card product and type
 * whose optional start/end window contains a given date. When the manager was built with a card
 * product, buildFilters supplies a matching filter to the inherited query code.
 */
package org.jpos.ee;

import java.util.Date;
import java.util.List;

import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.criterion.Restrictions;

public class FeeManager extends DBManager<Fee> {

    /**
     * Optional; set only by the two-argument constructor and read only by buildFilters.
     */
    private CardProduct cardProduct;

    public FeeManager(DB db) {
        super(db, Fee.class);
    }

    public FeeManager(DB db, CardProduct cp) {
        super(db, Fee.class);
        this.cardProduct = cp;
    }

    /**
     * Both bounds are inclusive and a null startDate or endDate counts as open, so a fee with both
     * dates null matches any currentDate.
     */
    public Fee findByType(CardProduct cp, String type, Date currentDate) {
        List<Fee> cardProductFees = this.db.session().createCriteria(Fee.class)
                .add(Restrictions.eq("cardProduct", cp))
                .add(Restrictions.eq("type", type))
                .add(Restrictions.or(Restrictions.le("startDate", currentDate), Restrictions.isNull("startDate")))
                .add(Restrictions.or(Restrictions.ge("endDate", currentDate), Restrictions.isNull("endDate")))
                .list();
        // The query has no ordering, so with several matches which fee comes first is not fixed;
        // no match yields null rather than an exception.
        return cardProductFees.size() > 0 ? cardProductFees.get(0) : null;
    }

    @Override
    protected Predicate[] buildFilters(Root<Fee> root) {
        if (cardProduct != null) {
            var equalsCardProduct = db.session().getCriteriaBuilder().equal(root.get("cardProduct"), cardProduct.getId());
            return new Predicate[]{equalsCardProduct};
        }
        // Without a card product, null rather than an empty array signals that no filter applies.
        return null;
    }
}
