// Stand-in for org.jpos.ee.DBManager (jPOS-EE), written from this project's callers.
package org.jpos.ee;

import java.util.Arrays;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

/** Base of the entity managers; the constructor does not touch the session, so it may run before {@code db.open()}. */
public class DBManager<T> {
    protected DB db;
    private final Class<T> clazz;

    public DBManager(DB db, Class<T> clazz) {
        this.db = db;
        this.clazz = clazz;
    }

    /** Restrictions every query of this manager applies when asked to; none by default. */
    protected Predicate[] buildFilters(Root<T> root) {
        return null;
    }

    public T byId(Long id) {
        return db.session().get(clazz, id);
    }

    /** First entity whose {@code property} equals {@code value}, also under {@link #buildFilters} when {@code withFilter}. */
    public T getItemByParam(String property, Object value, boolean withFilter) {
        CriteriaBuilder cb = db.session().getCriteriaBuilder();
        CriteriaQuery<T> query = cb.createQuery(clazz);
        Root<T> root = query.from(clazz);
        Predicate[] filters = withFilter ? buildFilters(root) : null;
        Predicate[] where = filters != null ? Arrays.copyOf(filters, filters.length + 1) : new Predicate[1];
        where[where.length - 1] = cb.equal(root.get(property), value);
        query.select(root).where(where);
        return db.session().createQuery(query).setMaxResults(1).uniqueResultOptional().orElse(null);
    }
}
