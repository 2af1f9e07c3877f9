/*
 * Queries and merges CardHolder rows through the session of the given DB, using HQL, the legacy
 * Hibernate Criteria and the JPA criteria API. The filtered search takes a map of maps:
 * mapForCardHolder gives equality filters on holder fields, mapOrder gives sort fields, and the
 * optional mapForIdentification, mapForPhones and mapForAddress add equality filters on joined
 * collections. The page query and the count query build the same predicates from these maps in the
 * same way. The page query fetch-joins the collections, while the count query uses plain joins and
 * counts distinct holders.
 */
package org.jpos.ee;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Fetch;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.criteria.internal.OrderImpl;

/**
 * App specific CardHolder Manager
 */
public class CardHolderManager extends DBManager<CardHolder> {

    /**
     * Kept for the queries below; the same DB is also passed to the superclass.
     */
    DB db;

    public CardHolderManager(DB db) {

        super(db, CardHolder.class);
        this.db = db;

    }

    /**
     * Returns the first holder with that realId, or null when none matches or realId is null.
     */
    public CardHolder getByRealId(String realId) throws HibernateException {

        CardHolder ch = null;
           if(realId != null){
                  Query query = db.session().createQuery(
                  "from org.jpos.ee.CardHolder as cardholder where cardholder.realId =:realId");
                query.setParameter("realId", realId);
                Iterator iter = query.list().iterator();
                if(iter.hasNext()) {
                    ch = (CardHolder) iter.next();
                }
            }
        return ch;
    }

    /**
     * Returns null rather than an empty list for a null realId; otherwise all matches, possibly
     * none.
     */
    public List<CardHolder> getCardHoldersByRealId(String realId) throws HibernateException {

        if(realId != null) {
            CriteriaBuilder builder = db.session().getCriteriaBuilder();
            CriteriaQuery criteriaQuery = builder.createQuery();
            Root<CardHolder> from = criteriaQuery.from(CardHolder.class);
            criteriaQuery.select(from);

            criteriaQuery.where(builder.equal(from.get("realId"), realId));
            TypedQuery<CardHolder> query = db.session().createQuery(criteriaQuery);
            return query.getResultList();
        }
    return null;
    }

    /**
     * Matches the text anywhere in "first last" or "last first", ignoring case, so "DOE J" finds
     * JOHN DOE through the second form; name must be non-null because of toUpperCase.
     */
    public List<CardHolder> getCardHolderByName(String name) {

        CriteriaBuilder builder = db.session().getCriteriaBuilder();
        CriteriaQuery criteriaQuery = builder.createQuery();
        Root<CardHolder> from = criteriaQuery.from(CardHolder.class);
        criteriaQuery.select(from);

        Expression<String> exp1 = builder.concat(from.get("firstName"), " ");
        exp1 = builder.concat(exp1, from.get("lastName"));
        Expression<String> exp2 = builder.concat(from.get("lastName"), " ");
        exp2 = builder.concat(exp2, from.get("firstName"));

        Predicate whereClause = builder.or(
               builder.like(builder.upper(exp1), "%" + name.toUpperCase() + "%"),
               builder.like(builder.upper(exp2), "%" + name.toUpperCase() + "%")
        );

        criteriaQuery.where(whereClause);
        TypedQuery<CardHolder> query = db.session().createQuery(criteriaQuery);
        return query.getResultList();

    }

    /**
     * Keyset paging: ids strictly above fromId in ascending order, at most size rows; pass 0 for
     * the first page, then the last id returned. Results are not read-only, so changes to them are
     * written on flush.
     */
    public List<CardHolder> getAll(long fromId, int size) {

         return db.session().createCriteria(CardHolder.class)
                .add(Restrictions.gt("id", fromId))
                .addOrder(Order.asc("id"))
                .setMaxResults(size)
                .setReadOnly(false)
                .setCacheable(false)
                .list();

    }

    /**
     * Same keyset paging as getAll, limited to one issuer.
     */
    public List<CardHolder> getByIssuer(Issuer issuer, long fromId, int size) {

          return db.session().createCriteria(CardHolder.class)
               .add(Restrictions.gt("id", fromId))
               .add(Restrictions.eq("issuer", issuer))
               .addOrder(Order.asc("id"))
               .setMaxResults(size)
               .setReadOnly(false)
               .setCacheable(false)
               .list();
    }

    /**
     * Loads the whole first matching holder just to return its id; returns null when nothing
     * matches.
     */
    public Long getCardHolderIdByRealId(String realId) throws HibernateException {

        Query getIdQuery = db.session().createQuery("from org.jpos.ee.CardHolder as cardholder where cardholder.realId =:realId");
            getIdQuery.setParameter("realId", realId);
            List<CardHolder> listResults = getIdQuery.list();
            if (listResults.isEmpty()) {
                return null;
            }
        return listResults.get(0).getId();
    }

    /**
     * Merge copies the state onto the session's managed instance; the argument itself stays
     * detached, and the flush writes the change now.
     */
    public void merge(CardHolder newCardHolder) {

        Session session = db.session();
        session.merge(newCardHolder);
        session.flush();

    }

    /**
     * mapValid must contain mapForCardHolder and mapOrder, because both are read without a null
     * check; the other three maps are optional and are skipped when null or empty. All predicates
     * are combined with AND.
     */
    public List<CardHolder> getCardHolderByFilters(int offset, int limit, Map<String, Map<String, Object>> mapValid) {

        CriteriaBuilder builder = db.session().getCriteriaBuilder();
        CriteriaQuery<CardHolder> criteriaQuery = builder.createQuery(CardHolder.class);

        Root<CardHolder> root = criteriaQuery.from(CardHolder.class);

        List<DBFilter<CardHolder>> listDBFilterForCardHolder = createListDBFilterForCardHolder(mapValid);

        List<Predicate> predicates = listDBFilterForCardHolder.stream()
            .map(f -> f.createPredicate(builder, root))
                .collect(Collectors.toList());

        addOtherPredicates(mapValid, builder, root, predicates);
                // Sort order follows the iteration order of mapOrder.
                List<javax.persistence.criteria.Order> orderList = getOrderList(mapValid.get("mapOrder"), root);

        Predicate whereClause = builder.and(predicates.toArray(new Predicate[predicates.size()]));
        criteriaQuery.select(root);
        criteriaQuery.where(whereClause);
        criteriaQuery.orderBy(orderList);

        TypedQuery<CardHolder> query = db.session().createQuery(criteriaQuery);

        // offset is a page index, not a row index: with offset 2 and limit 10 the query skips 20
        // rows and returns rows 20 to 29.
        query.setMaxResults(limit).setFirstResult(offset * limit);

    return query.getResultList();
    }

        /**
         * Counts the holders that getCardHolderByFilters would match, using the same maps but
         * ignoring paging and mapOrder.
         */
        public Long getCountCardHolderByFilters(Map<String, Map<String, Object>> mapValid) {

            CriteriaBuilder builder = db.session().getCriteriaBuilder();
            CriteriaQuery<Long> criteriaQuery = builder.createQuery(Long.class);

            Root<CardHolder> root = criteriaQuery.from(CardHolder.class);

            List<DBFilter<CardHolder>> listDBFilterForCardHolder = createListDBFilterForCardHolder(mapValid);

            List<Predicate> predicates = listDBFilterForCardHolder.stream()
                .map(f -> f.createPredicate(builder, root))
                    .collect(Collectors.toList());

            addOtherPredicatesCount(mapValid, builder, root, predicates);

            Predicate whereClause = builder.and(predicates.toArray(new Predicate[predicates.size()]));
            // Joining a collection repeats a holder once per matching child, so a holder with two
            // matching phones yields two rows; countDistinct counts it once.
            criteriaQuery.select(builder.countDistinct(root));
            criteriaQuery.where(whereClause);

        TypedQuery<Long> query = db.session().createQuery(criteriaQuery);

        return query.getSingleResult();
    }

    /**
     * Each key is a holder attribute and each value is a Boolean where true means ascending; a
     * null value would fail when unboxed.
     */
    private List<javax.persistence.criteria.Order> getOrderList(Map<String, Object> mapOrder, Root<CardHolder> root) {
        return mapOrder.entrySet().stream()
            .map(e -> new OrderImpl(root.get(e.getKey()), (Boolean) e.getValue()))
            .collect(Collectors.toList());
    }

    /**
     * Turns each entry into an equality filter on the holder attribute named by the key.
     */
    private List<DBFilter<CardHolder>> createListDBFilterForCardHolder(Map<String, Map<String, Object>> mapValid) {

        Map<String, Object> mapChValid = mapValid.get("mapForCardHolder");

        return mapChValid.entrySet().stream()
                .map(e -> createFilter(e.getKey(), e.getValue())).collect(Collectors.toList());

    }

    /**
     * Each present map adds one LEFT fetch join, so the page query loads the filtered collection
     * with its holders. The equality predicates on the joined side then keep only holders with a
     * matching child.
     */
    private void addOtherPredicates(Map<String, Map<String, Object>> mapValid,
                                    CriteriaBuilder builder,
                                    Root<CardHolder> root,
                                    List<Predicate> predicates) {

        Map<String, Object> mapCIValid = mapValid.get("mapForIdentification");

        if (mapIsValid(mapCIValid)) {

                String attributeName = "identifications";
                // The fetch is cast to Join because only a Join exposes get for building
                // predicates; Hibernate's fetch objects also implement Join, so the cast succeeds.
                Fetch<CardHolder,CardHolderIdentification> identificationFetch = root.fetch(attributeName, JoinType.LEFT);

                Join<CardHolder, CardHolderIdentification> identificationJoin =
                        (Join<CardHolder, CardHolderIdentification>) identificationFetch;

                List<Predicate> predicatesIdentification =
                        getPredicatesIdentification(builder, mapCIValid, identificationJoin);

                    predicates.addAll(predicatesIdentification);

        }

                Map<String, Object> mapPhValid = mapValid.get("mapForPhones");

                if (mapIsValid(mapPhValid)) {

                        String attributeName = "phones";
                        Fetch<CardHolder, CardHolderPhone> phoneFetch = root.fetch(attributeName, JoinType.LEFT);

                        Join<CardHolder, CardHolderPhone> phoneJoin =
                                (Join<CardHolder, CardHolderPhone>) phoneFetch;

                        List<Predicate> predicatesPhone =
                                getPredicatesPhone(builder, mapPhValid, phoneJoin);

                            predicates.addAll(predicatesPhone);

                }

                Map<String, Object> mapForAddress = mapValid.get("mapForAddress");

                if (mapIsValid(mapForAddress)) {

                        String attributeName = "addresses";
                        Fetch<CardHolder, CardHolderAddress> fetch = root.fetch(attributeName, JoinType.LEFT);

                        Join<CardHolder, CardHolderAddress> join =
                                (Join<CardHolder, CardHolderAddress>) fetch;

                        List<Predicate> predicatesAddress =
                                getPredicatesAddress(builder, mapForAddress, join);

                            predicates.addAll(predicatesAddress);
                }

    }

        /**
         * Mirrors addOtherPredicates but with plain joins, because a fetch join needs its owner in
         * the select list, and this query selects a count instead.
         */
        private void addOtherPredicatesCount(Map<String, Map<String, Object>> mapValid,
                                            CriteriaBuilder builder,
                                             Root<CardHolder> root,
                                             List<Predicate> predicates) {

                 Map<String, Object> mapCIValid = mapValid.get("mapForIdentification");

                if (mapIsValid(mapCIValid)) {

                        String attributeName = "identifications";
                        Join<CardHolder, CardHolderIdentification> identificationJoin = root.join(attributeName, JoinType.LEFT);

                        List<Predicate> predicatesIdentification =
                                getPredicatesIdentification(builder, mapCIValid, identificationJoin);

                            predicates.addAll(predicatesIdentification);

                }

                Map<String, Object> mapPhValid = mapValid.get("mapForPhones");

                if (mapIsValid(mapPhValid)) {

                        String attributeName = "phones";
                        Join<CardHolder, CardHolderPhone> phoneJoin = root.join(attributeName, JoinType.LEFT);

                        List<Predicate> predicatesPhone =
                                getPredicatesPhone(builder, mapPhValid, phoneJoin);

                            predicates.addAll(predicatesPhone);

                }

                Map<String, Object> mapForAddress = mapValid.get("mapForAddress");

                if (mapIsValid(mapForAddress)) {

                    String attributeName = "addresses";
                    Join<CardHolder, CardHolderAddress> join = root.join(attributeName, JoinType.LEFT);

                    List<Predicate> predicatesAddress =
                            getPredicatesAddress(builder, mapForAddress, join);

                        predicates.addAll(predicatesAddress);
                }
        }

    /**
     * Treats null and empty the same, so an empty filter map adds no join at all.
     */
    private boolean mapIsValid(Map<String, Object> mapToValidate){
            return mapToValidate != null && !mapToValidate.isEmpty();
    }

    /**
     * Equality on each named identification attribute; the phone and address helpers below follow
     * the same pattern for their joins.
     */
    private List<Predicate> getPredicatesIdentification(
            CriteriaBuilder builder,
            Map<String, Object> mapCIValid,
            Join<CardHolder, CardHolderIdentification> identificationJoin) {

        return mapCIValid.entrySet().stream()
            .map(e -> builder.equal(identificationJoin.get(e.getKey()), e.getValue()))
                .collect(Collectors.toList());

    }

    private List<Predicate> getPredicatesPhone(
            CriteriaBuilder builder,
            Map<String, Object> mapPhValid,
            Join<CardHolder, CardHolderPhone> phoneJoin) {

            return mapPhValid.entrySet().stream()
                .map(e -> builder.equal(phoneJoin.get(e.getKey()), e.getValue()))
                    .collect(Collectors.toList());

    }

        private List<Predicate> getPredicatesAddress(
                CriteriaBuilder builder,
                Map<String, Object> mapForAddress,
                Join<CardHolder, CardHolderAddress> join) {

                return mapForAddress.entrySet().stream()
                        .map(e -> builder.equal(join.get(e.getKey()), e.getValue()))
                        .collect(Collectors.toList());

        }

    /**
     * DBFilter is used as a functional interface here: the lambda builds root.key = value when
     * createPredicate is called.
     */
    private DBFilter<CardHolder> createFilter(String key, Object value) {
        return (criteriaBuilder, root) -> criteriaBuilder.equal(root.get(key), value);
    }

}
