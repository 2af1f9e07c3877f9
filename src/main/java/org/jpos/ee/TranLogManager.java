/*
 * Looks up TranLog rows for settlement, OCT handling, reporting and card ATC tracking, building
 * every query through the session that db.session() returns. Queries use four styles: Hibernate
 * Criteria with Restrictions, JPA CriteriaBuilder, HQL strings and one native SQL query. The date
 * range and card given to a constructor are kept as state and read only by buildFilters; the
 * public finders take their own arguments and ignore those fields. Single-row finders cap results
 * at one and return null or an empty Optional when nothing matches.
 */
package org.jpos.ee;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.query.Query;

public class TranLogManager extends DBManager<TranLog> {

    /**
     * Bounds for buildFilters; the date predicate is added only when both from and to are
     * non-null, so setting just one has no effect.
     */
    private Date from = null;
    private Date to = null;
    /**
     * Optional card filter for buildFilters; null leaves cards unrestricted.
     */
    private Card card;

    /**
     * Leaves from, to and card null, so buildFilters yields only the not-deleted predicate.
     */
    public TranLogManager(DB db) {
        super(db, TranLog.class);
    }

    public TranLogManager(DB db, Date from, Date to) {
        this(db,from, to, null);
    }

    public TranLogManager(DB db, Date from, Date to, Card card) {
        super(db, TranLog.class);
        this.from = from;
        this.to = to;
        this.card = card;
    }

    /**
     * Selects rows with date in [after, before] inclusive, irc 0000 or 0002, batch number 0, a GL
     * transaction set and no reversal, completion or void id. Each crit.add is ANDed with the
     * others.
     */
    public List<TranLog> getUnsettledTransactions(Date after, Date before, int limit) {
        Criteria crit = db.session().createCriteria(TranLog.class);
        crit.add(Restrictions.le("date",       before));
        crit.add(Restrictions.ge("date",       after));
        crit.add(Restrictions.or(Restrictions.eq("irc", "0000"),
                                 Restrictions.eq("irc", "0002")));
        // Removes this one code even though the 100.% branch below would otherwise admit it.
        crit.add(Restrictions.ne("itc",        "100.31"));

        // The itc must start with 100. or 120., or start with 420. while also having a
        // replacementAmount and an originalItc starting with 100. or 120.
        crit.add(Restrictions.disjunction()
                 .add(Restrictions.like("itc",         "100.%"))
                 .add(Restrictions.like("itc", "120.%"))
                 .add(Restrictions.conjunction()
                      .add(Restrictions.like("itc",         "420.%"))
                      .add(Restrictions.isNotNull("replacementAmount"))
                      .add(Restrictions.or(Restrictions.like("originalItc", "100.%"),
                                           Restrictions.like("originalItc", "120.%"))
                      )
                      ));
        crit.add(Restrictions.eq("batchNumber",   0L));
        crit.add(Restrictions.isNull("reversalId"));
        crit.add(Restrictions.isNull("completionId"));
        crit.add(Restrictions.isNotNull("glTransaction"));
        crit.add(Restrictions.isNull("voidId"));
        // A limit of zero or less leaves the result unbounded.
        if (limit > 0)
            crit.setMaxResults(limit);

        // The cast is needed because Criteria.list() returns a raw List.
        return (List<TranLog>)crit.list();
    }

    /**
     * Finds rows dated at or before the given time with irc 8444 and itc starting 100.26., batch
     * 0, a GL transaction set, and neither voided nor reversed. A limit of zero or less returns
     * every match.
     */
    public List<TranLog> getOCTTransactions(Date dateMinusMinutes, int limit) {
        Criteria crit = db.session().createCriteria(TranLog.class);
        crit.add(Restrictions.le("date",       dateMinusMinutes));
        crit.add(Restrictions.eq("irc",        "8444"));
        crit.add(Restrictions.like("itc",      "100.26.%"));
        crit.add(Restrictions.eq("batchNumber",    0L));
        crit.add(Restrictions.isNotNull("glTransaction"));
        crit.add(Restrictions.isNull("voidId"));
        crit.add(Restrictions.isNull("reversalId"));
        if (limit > 0)
            crit.setMaxResults(limit);

        return (List<TranLog>)crit.list();
    }

    /**
     * Returns every row with this rrn, possibly several, or an empty list.
     */
    public List<TranLog> getByRRN(String rrn) {
        Criteria crit = db.session().createCriteria(TranLog.class);
        crit.add(Restrictions.eq("rrn", rrn ));
        return crit.list();
    }

    /**
     * Returns one row matching both the approvalNumber and an itc starting 100.26., or null; no
     * ordering is set, so with several matches which one comes back is not fixed.
     */
    public TranLog getOCTByApprovalNumber(String approvalNumber) {
        CriteriaBuilder cb = db.session().getCriteriaBuilder();
        CriteriaQuery<TranLog> cq = cb.createQuery(TranLog.class);
        Root<TranLog> root = cq.from(TranLog.class);
        cq.where(
                cb.equal(root.get("approvalNumber"), approvalNumber),
                cb.like(root.get("itc"), "100.26.%")
        );

        Query<TranLog> q = db.session().createQuery(cq);

        q.setMaxResults(1);
        return q.getResultList().stream()
                .findAny()
                .orElse(null);
    }

    /**
     * Always adds deleted = false, then card equality when card is set and an inclusive date
     * between when both bounds are set; for example from and to set with card null gives two
     * predicates.
     */
    @Override
    protected Predicate [] buildFilters(Root<TranLog> root) {
        ArrayList<Predicate> predicates = new ArrayList<>();

        Predicate notDeletedPredicate = db.session().getCriteriaBuilder().isFalse(root.get("deleted"));
        predicates.add(notDeletedPredicate);

        if (card!=null) {
            Predicate cardPredicate = db.session().getCriteriaBuilder().equal(root.get("card"), this.card);
            predicates.add(cardPredicate);
        }

        if (from!=null && to!=null) {
            Predicate datePredicate = db.session().getCriteriaBuilder().between(root.get("date"), from, to);
            predicates.add(datePredicate);
        }

        // toArray with a presized array fills and returns that same array.
        Predicate[] array = new Predicate[predicates.size()];
        return predicates.toArray(array);

    }

    /**
     * Returns rows with date between from and to inclusive. realId must be non-null: when it
     * equals the empty string no cardholder restriction is added, otherwise it is resolved to a
     * cardholder id through CardHolderManager and matched against cardHolder.id.
     */
    public List<TranLog> getTransactions(Date from, Date to, String realId) {
        if(realId.equals("")) {
            // setReadOnly loads the entities read-only, so changes made to them are not flushed
            // back; setCacheable(false) keeps the result out of the query cache.
            return db.session().createCriteria(TranLog.class)
                    .add(Restrictions.between("date", from, to))
                    .setReadOnly(true).setCacheable(false)
                    .list();
        }
        CardHolderManager cardHolderManager = new CardHolderManager(db);
        Long cardholderid = cardHolderManager.getCardHolderIdByRealId(realId);
        return db.session().createCriteria(TranLog.class)
                .add(Restrictions.between("date", from, to))
                .add(Restrictions.eq("cardHolder.id", cardholderid ))
                .setReadOnly(true).setCacheable(false)
                .list();

    }

    /**
     * Unions two sets: 240-like itc rows in the settlement window with no refId and approvalNumber
     * 000000, and rows that 240-like itc rows in the window point to through refId; both exclude
     * rows whose sicoreProcess is already set.
     */
    public Set<TranLog> getAllCompletedAndNotReportedBySicore(Date from, Date to) {
        Stream<TranLog> withoutPrev = getAllCompletedAndNotReportedBySicoreWithoutPrev(from, to);
        // Both query streams are opened before either is consumed, so two result cursors are open
        // at once.
        Stream<TranLog> withPrev = getAllCompletedAndNotReportedBySicoreWithPrev(from, to);

        // Closing the concatenated stream closes both inner streams and their cursors; collecting
        // into a Set keeps a row found by both queries once.
        try (Stream<TranLog> all = Stream.concat(withoutPrev, withPrev)) {
            return all.collect(Collectors.toSet());
        }
    }

    //Completed, without a referenced transaction, and not yet reported by sicore
    private Stream<TranLog> getAllCompletedAndNotReportedBySicoreWithoutPrev(Date from, Date to){
        CriteriaBuilder cb = db.session().getCriteriaBuilder();
        CriteriaQuery<TranLog> cq = cb.createQuery(TranLog.class);
        Root<TranLog> root = cq.from(TranLog.class);
        // like %240% matches 240 anywhere in itc, not only as a prefix; between on settlementDate
        // includes both ends.
        cq.where(
                cb.isNull(root.get("refId")),
                cb.like(root.get("itc"), "%240%"),
                cb.between(root.get("settlementDate"), from, to),
                cb.equal(root.get("approvalNumber"), "000000"),
                cb.isNull(root.get("sicoreProcess"))
        );

        // The returned stream holds an open cursor and must be closed by the caller.
        return db.session().createQuery(cq).stream();
    }

    private Stream<TranLog> getAllCompletedAndNotReportedBySicoreWithPrev(Date from, Date to) {
        // The itc and window tests apply to the referencing row TL, while the unqualified
        // sicoreProcess belongs to the returned row T.
        String query = "FROM TranLog T WHERE T.id in (select TL.refId from TranLog TL where TL.refId is not null and TL.itc like :itc and TL.settlementDate between :from and :to) and sicoreProcess is null";

        return db.session().createQuery(query)
                .setParameter("itc", "%240%")
                .setParameter("from", from)
                .setParameter("to", to)
                .stream();
    }

    /**
     * Returns the card's row with the highest non-null atc by sorting descending and keeping one
     * row, or null when the card has none.
     */
    public TranLog getLastHasATC(Card card) {
        CriteriaBuilder cb = db.session().getCriteriaBuilder();
        CriteriaQuery<TranLog> cq = cb.createQuery(TranLog.class);
        Root<TranLog> root = cq.from(TranLog.class);
        cq.where(
                cb.equal(root.get("card"), card),
                cb.isNotNull(root.get("atc"))
        );
        cq.orderBy(cb.desc(root.get("atc")));

        Query<TranLog> q = db.session().createQuery(cq);
        q.setMaxResults(1);

        return q.getResultList().stream()
                .findAny()
                .orElse(null);

    }

    /**
     * Returns a row for this card with exactly this atc, or null; with several such rows one of
     * them is returned.
     */
    public TranLog getByCardAndATC(Card card, Integer atc) {
        CriteriaBuilder cb = db.session().getCriteriaBuilder();
        CriteriaQuery<TranLog> cq = cb.createQuery(TranLog.class);
        Root<TranLog> root = cq.from(TranLog.class);
        cq.where(
                cb.equal(root.get("card"), card),
                cb.equal(root.get("atc"), atc)
        );
        cq.orderBy(cb.desc(root.get("atc")));

        Query<TranLog> q = db.session().createQuery(cq);
        q.setMaxResults(1);
        return q.getResultList().stream()
                .findAny()
                .orElse(null);

    }

    /**
     * Returns rows whose refId points at original, whose irc is one of the given values and whose
     * itc starts with the itc argument; itc is cast to String so like can apply.
     */
    public List<TranLog> getApprovedWithRef(TranLog original, String itc, String... irc) {
        CriteriaBuilder cb = db.session().getCriteriaBuilder();
        CriteriaQuery<TranLog> cq = cb.createQuery(TranLog.class);
        Root<TranLog> root = cq.from(TranLog.class);

        cq.where(
                cb.equal(root.get("refId").get("id"), original.getId()),
                root.get("irc").in(irc),
                cb.like(root.get("itc").as(String.class), itc+"%"));

        Query<TranLog> q = db.session().createQuery(cq);
        return q.getResultList();

    }

    /**
     * offset is a page number: the first row returned is offset * limit, so offset 2 with limit 50
     * starts at row 100. Rows match through their GL transaction's FastTransaction account and a
     * timestamp in [startDate, endDate].
     */
    public List<TranLog> getByAccountAndDate(Date startDate, Date endDate, Long account, int offset, int limit) {

        Query query = db.session()
                .createQuery(" select TL from org.jpos.ee.TranLog as TL join org.jpos.ee.FastTransaction as FT on FT.id = TL.glTransaction.id where FT.account =:account and FT.timestamp >= :startDate and FT.timestamp <= :endDate")
                .setParameter("account", account)
                .setParameter("startDate", startDate)
                .setParameter("endDate", endDate);

        query.setMaxResults(limit).setFirstResult((offset * limit));
        return query.list();
    }

    /**
     * Per settlement date in the inclusive range, sums linked GL entry amounts: layer 840 into
     * amountInternational, layer 32 into amountDomestic, since the WHERE keeps only those two
     * layers. One row per date with a matching entry, ordered by date.
     */
    public List<IssuerDebtReportDTO> getBySettlementDatesInterval(Date settlementDateFrom, Date settlementDateTo) {
        String sqlQuery = "\n " +
                "SELECT tranlog.settlementdate, \n" +
                "        sum(CASE WHEN transentry.layer = 840 THEN transentry.amount ELSE 0 END) as amountInternational, \n" +
                "        sum(CASE WHEN transentry.layer = 840 THEN 0 ELSE transentry.amount END) as amountDomestic " +
                " \n " +
                "FROM tranlog \n" +
                " INNER JOIN transentry ON \n" +
                "            transentry.transaction = tranlog.gltransaction \n" +
                " WHERE tranlog.settlementdate >= :settlementDateFrom \n" +
                "       AND tranlog.settlementdate <= :settlementDateTo \n" +
                "       AND tranlog.settlementdate IS NOT NULL \n" +
                "       AND (transentry.layer = 840 OR transentry.layer = 32) \n" +
                " GROUP BY tranlog.settlementdate \n" +
                " ORDER BY tranlog.settlementdate ";

        // Each row is an Object[] in select order: date, international sum, domestic sum.
        List<Object[]> resultList = db.session().createNativeQuery(sqlQuery)
                .setParameter("settlementDateFrom", settlementDateFrom)
                .setParameter("settlementDateTo", settlementDateTo)
                .getResultList();
        return queryDebtToDTOList(resultList);
    }

    /**
     * Maps columns by position; the casts throw ClassCastException if the driver returns other
     * types than Date and BigDecimal.
     */
    private List<IssuerDebtReportDTO> queryDebtToDTOList(List<Object[]> resultList) {
        List<IssuerDebtReportDTO> reportList = new ArrayList<>();

        resultList.forEach(
                data -> {
                    IssuerDebtReportDTO reportDebtDTO =
                            new IssuerDebtReportDTO( (Date) data[0], (BigDecimal) data[1], (BigDecimal) data[2] );
                    reportList.add(reportDebtDTO);
                }
        );
        return reportList;
    }

    /**
     * First row with this brandIdentifier, or an empty Optional when none.
     */
    public Optional<TranLog> getByBrandIdentifier(String brandIdentifier) {
        CriteriaBuilder cb = db.session().getCriteriaBuilder();
        CriteriaQuery<TranLog> cq = cb.createQuery(TranLog.class);
        Root<TranLog> root = cq.from(TranLog.class);
        cq.where(
                cb.equal(root.get("brandIdentifier"), brandIdentifier)
        );

        return db.session().createQuery(cq)
                .setMaxResults(1)
                .getResultList()
                .stream()
                .findFirst();
    }
}
