/*
 * Finds, creates and updates `Card` entities through the Hibernate session of the shared `DB`.
 * Lookups go by PAN hash, hash plus csn, token, GL account, id, cardholder real id or product;
 * `getAll` pages by id and `getAllCards` by page number. The filtered listing and count build JPA
 * criteria queries from a map of named sub-maps holding equality, date-range, join and ordering
 * values. Card creation takes either track data or separate fields, stores a SHA hash of the PAN
 * for lookup, and encrypts the sensitive fields under a data encryption key through the `SSM`.
 * `calcLUHN` computes a PAN check digit.
 */
package org.jpos.ee;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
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
import org.jpos.core.InvalidCardException;
import org.jpos.core.Track1;
import org.jpos.core.Track2;
import org.jpos.gl.Account;
import org.jpos.gl.GLException;
import org.jpos.gl.GLSession;
import org.jpos.iso.ISOUtil;
import org.jpos.security.SMException;
import org.jpos.security.SecureKey;
import org.jpos.security.jceadapter.SSM;

public class CardManager extends DBManager<Card> {
    /**
     * Holds the same `DB` given to the superclass; every query in this class goes through it.
     */
    DB db;
    public CardManager(DB db) {
        super(db, Card.class);
        this.db = db;
    }

    /**
     * Returns null without querying when `hash` is null. Otherwise it sorts by csn descending and
     * keeps one row, so among reissued cards sharing a PAN hash the one with the highest csn wins.
     */
    public Card getByHash(String hash) throws HibernateException {
        Query query;
        Card card = null;
        if (hash != null) {
            query = db.session().createQuery(
                    "from org.jpos.ee.Card as card where " +
                            "card.hash =:hash ORDER BY card.csn DESC");
            query.setParameter("hash", hash);
            query.setMaxResults(1);
            Iterator iterator = query.list().iterator();
            if (iterator.hasNext()) {
                card = (Card) iterator.next();
            }
        }
        return card;
    }

    /**
     * Both arguments must be non-null or null is returned. If several rows match, the first in
     * list order is returned, with no ordering applied.
     */
    public Card getByHashAndCsn(String hash, String csn) throws HibernateException {
        Query query;
        Card card = null;
        if (hash != null && csn != null) {
            query = db.session().createQuery(
                    "from org.jpos.ee.Card as card where " +
                            "card.hash =:hash and card.csn =:csn " );
            query.setParameter("hash", hash);
            query.setParameter("csn", csn);
            Iterator iterator = query.list().iterator();
            if (iterator.hasNext()) {
                card = (Card) iterator.next();
            }
        }
        return card;
    }
    /**
     * Tokens are random UUIDs assigned in `createCard`; returns null when `token` is null or
     * nothing matches.
     */
    public Card getByToken(String token) throws HibernateException {
        Query query;
        Card card = null;
        if (token != null) {
            query = db.session().createQuery(
                    "from org.jpos.ee.Card as card where " +
                            "card.token =:token");
            query.setParameter("token", token);
            Iterator iterator = query.list().iterator();
            if (iterator.hasNext()) {
                card = (Card) iterator.next();
            }
        }
        return card;
    }
    /**
     * Returns null rather than an empty list when `hash` is null. Only cards whose `physicalState`
     * is ACTIVE are included, highest csn first.
     */
    public List<Card> getActiveCardsByHash(String hash)
            throws HibernateException {
        Query query;
        List<Card> cards = null;

        if (hash != null) {
            query = db.session().createQuery(
                    "from org.jpos.ee.Card as card where " +
                            "card.hash =:hash " +
                            "and card.physicalState =:active " +
                            "ORDER BY card.csn DESC");
            query.setParameter("hash", hash);
            query.setParameter("active", PhysicalCardState.ACTIVE);
            cards = query.list();
        }
        return cards;
    }

    /**
     * Resolves `acctCode` in the "jcard" chart through a `GLSession`, then matches each card's
     * `account` against that account's id. Returns null when `acctCode` is null.
     */
    public List<Card> getByAcctCode(String acctCode) throws GLException {
        if (acctCode != null) {
            GLSession glSession = new GLSession(db);
            Account acct = glSession.getAccount(glSession.getChart("jcard"), acctCode);

            CriteriaBuilder builder = db.session().getCriteriaBuilder();
            CriteriaQuery criteriaQuery = builder.createQuery();
            Root<Card> from = criteriaQuery.from(Card.class);
            criteriaQuery.select(from);
            //Create a Predicate for an equality restriction
            criteriaQuery.where(builder.equal(from.get("account"), acct.getId()));

            //use the query to create a TypedQuery object
            TypedQuery<Card> query = db.session().createQuery(criteriaQuery);
            return query.getResultList();
        }
        return null;
    }
    
    /**
     * `Session.get` returns null when no row has this id.
     */
    public Card getById(long id)
            throws HibernateException
    {
        return db.session().get(Card.class, id);
    }

    /**
     * Keyset paging: returns up to `size` cards with id above `fromId`, in ascending id order.
     * Passing the last id of one page as the next `fromId` walks the table, e.g. `fromId` 0 and
     * `size` 100, then the hundredth card's id.
     */
    public List<Card> getAll(long fromId, int size)
            throws HibernateException
    {
        return db.session().createCriteria(Card.class)
                .add(Restrictions.gt("id", fromId))
                .addOrder(Order.asc("id"))
                .setMaxResults(size)
                .setReadOnly(false)
                .setCacheable(false)
                .list();
    }

    /**
     * Builds an unsaved card from raw track 1 and track 2 data. The encrypted map holds PAN,
     * discretionary data, service code and name on card, plus PVD and CVV2 only when they are
     * non-null.
     */
    public Card createCard(String bin, String trk1, String trk2,
                           String cvv2, String pvd, Date startDate,
                           Date endDate, Date createdTime,
                           SSM ssm, SecureKey currentDEK, String csn)
            throws SMException, InvalidCardException
    {
        Track2 t2;
        Track1 t1;
        int separatorIndex;
        // Track 2 may use '=' or 'D' as field separator. Discretionary data is everything from the
        // fifth character after it: for "1234567890123456=2512101999" the separator is at 16, so
        // "D" gets "101999".
        separatorIndex = trk2.indexOf("=");
        if (separatorIndex < 0)
            separatorIndex = trk2.indexOf('D');
        String discretionaryData = trk2.substring(separatorIndex + 5);
        t2 = Track2.builder().track(trk2).build();
        t1 = Track1.builder().track(trk1).build();
        Map<String, String> smap = new HashMap<>();
        smap.put("P",   t2.getPan());
        smap.put("D",   discretionaryData);
        smap.put("S",   t2.getServiceCode());
        smap.put("N",   t1.getNameOnCard());
        if (pvd != null)
            smap.put("PVD", pvd);
        if (cvv2 != null)
            smap.put("CVV2", cvv2);
        Card card = new Card();
        // A random UUID token gives each card a lookup key that `getByToken` and `getCardByUUID`
        // can use without the PAN.
        card.setToken(UUID.randomUUID().toString());
        card.setPan(t2.getPan());
        card.setBin(bin);
        card.setLastFour(t2.getPan().substring(t2.getPan().length() - 4));
        card.setStartDate(startDate);
        card.setEndDate(endDate);
        card.setCreatedTime(createdTime);
        card.setCsn(csn);
        // The hex SHA of the PAN is the key used by `getByHash`, `getByHashAndCsn` and
        // `getActiveCardsByHash`.
        card.setHash(ISOUtil.hexString(ssm.SHA(t2.getPan())));
        // Records the name of the key that encrypted `secureData`, next to that data.
        card.setKid(currentDEK.getKeyName());
        card.setSecureData(ssm.customEncryptMap(currentDEK, smap));
        return card;
    }
    /**
     * Builds an unsaved card from separate fields for a known cardholder. Unlike the track
     * version, the name is derived from the cardholder, and PVD and CVV2 go into the encrypted map
     * even when null.
     */
    public Card createCard(
            String bin,  CardHolder ch,
            String pan,  Date startDate,  Date endDate, Date createdTime,
            String serviceCode, String cvv2, String pvd, SSM ssm, SecureKey currentDEK, String csn)
            throws SMException
    {
        Map<String, String> smap = new HashMap<String, String>();
        smap.put("P",    pan);
        smap.put("S",    serviceCode);
        smap.put("PVD",  pvd);
        smap.put("N",    getCardName(ch));
        smap.put("CVV2", cvv2);

        Card card = new Card();
        card.setCardHolder(ch);
        card.setToken(UUID.randomUUID().toString());
        card.setPan(pan);
        card.setBin(bin);
        card.setLastFour(pan.substring(pan.length() - 4));
        card.setStartDate(startDate);
        card.setEndDate(endDate);
        card.setCreatedTime(createdTime);
        card.setHash(ISOUtil.hexString(ssm.SHA(pan)));
        card.setKid(currentDEK.getKeyName());
        card.setCsn(csn);
        card.setSecureData(ssm.customEncryptMap(currentDEK, smap));
        return card;
    }

    /**
     * Formats as LAST/FIRST plus the middle initial, pads with spaces to 26 characters, cuts to
     * exactly 26 and uppercases. For Doe, Jane, Ann this gives "DOE/JANEA" followed by 17 spaces.
     */
    private String getCardName(CardHolder ch) {
        StringBuilder sb = new StringBuilder();
        sb.append(ch.getLastName()).append("/").append(ch.getFirstName());
        if (ch.getMiddleName() != null && ch.getMiddleName().length() > 0) {
            sb.append(ch.getMiddleName().charAt(0));
        }
        return ISOUtil.strpad(sb.toString(), 26).substring(0,26).toUpperCase();
    }
	/**
	 * Returns the Luhn check digit to append to `p`, which must hold digits only or an
	 * IllegalArgumentException is thrown. Parity is set from the length so that the rightmost
	 * digit of `p` is doubled. For "7992739871" the doubled digits give 9+4+6+7+2=28 and the
	 * others 39, a total of 67, so the result is '3'. An empty string yields '0'.
	 */
	public static char calcLUHN(String p) {
		int odd = p.length() % 2;
		int crc = 0;

		for (int i=0; i<p.length(); i++) {
			char c = p.charAt(i);
			if (!Character.isDigit(c))
				throw new IllegalArgumentException ("Invalid PAN "+p);
			// Turns the character code into its digit value 0..9.
			c -= '0';
			if (i % 2 != odd)
				crc +=  (c*2 >= 10)  ? (c*2 - 9) : (c*2);
			else
				crc += c;
		}
		return
			(char)(((crc % 10 == 0) ? 0 : 10 - (crc % 10)) + '0');
	}

    /**
     * Appends `l` values, each `abs(nextInt() % radix)` in 0..radix-1, written in decimal. With
     * radix 10 each value is one digit; with a larger radix a value can take two characters.
     */
    private String getRandomBlock (int l, int radix) {
        Random r = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<l; i++)
            sb.append (Math.abs(r.nextInt() % radix));
        return sb.toString();
    }
    /**
     * Resolves the cardholder id through `CardHolderManager` and returns that holder's cards as
     * read-only entities.
     */
    public List<Card> getCardByRealId(String realId)
            throws HibernateException {
        CardHolderManager cardHolderManager = new CardHolderManager (db);
        Long cardHolderId =  cardHolderManager.getCardHolderIdByRealId(realId);

        return  db.session().createCriteria(Card.class)
                .add(Restrictions.eq("cardHolder.id", cardHolderId))
                .setReadOnly(true)
                .setCacheable(false)
                .list();
    }
    /**
     * `uniqueResult` returns null when no card has this token and throws when more than one does.
     */
    public Card getCardByUUID(String uuid)
            throws HibernateException
    {
        return  (Card) db.session().createCriteria(Card.class)
                .add(Restrictions.eq("token",uuid))
                .setReadOnly(true)
                .setCacheable(false)
                .uniqueResult();
    }
    /**
     * `pageNumber` counts from zero: page 2 with size 50 starts at row 100. No order is set, so
     * page contents follow whatever order the database returns.
     */
    public List <Card> getAllCards(Integer pageNumber, Integer pageSize)
            throws  HibernateException
    {
        return  db.session().createCriteria(Card.class)
                .setMaxResults(pageSize)
                .setFirstResult(pageNumber * pageSize)
                .setReadOnly(true)
                .setCacheable(false)
                .list();
    }
    /**
     * `mapValid` must contain non-null "mapForAllCars", "mapForCardFrom", "mapForCardTo" and
     * "mapOrder" maps. "mapForCardHolder" and "mapForCardProduct" are optional. All predicates are
     * combined with AND. `offset` is a page index, so `offset` 3 with `limit` 20 skips 60 rows.
     */
    public List <Card> getAllCardsByFilters(int offset,
                                            int limit,
                                            Map <String, Map<String,Object>> mapValid){
        CriteriaBuilder builder = db.session().getCriteriaBuilder();
        CriteriaQuery<Card> criteriaQuery = builder.createQuery(Card.class);
        Root<Card> root = criteriaQuery.from(Card.class);
        List<DBFilter<Card>> listDBFilterForCards = createListDBFilterForAllCards(mapValid);
        List<Predicate>  predicates = listDBFilterForCards.stream()
                .map(
                        f->f.createPredicate(builder, root))
                .collect(Collectors.toList());
        // Passing false makes the cardholder and product fetch joins, so those associations load
        // with each card.
        addOtherPredicates(mapValid,builder, root,predicates,false) ;
        List<javax.persistence.criteria.Order> orderList = getOrderList(mapValid.get("mapOrder"),root);

        Predicate whereClause = builder.and(predicates.toArray(new Predicate[predicates.size()]));
        criteriaQuery.select(root);
        criteriaQuery.where(whereClause);
        criteriaQuery.orderBy(orderList);
        TypedQuery<Card> query = db.session().createQuery(criteriaQuery);
        query.setMaxResults(limit).setFirstResult(offset * limit);
        return query.getResultList();
    }
    /**
     * Applies the same filters as `getAllCardsByFilters` but counts rows and applies no ordering.
     * It passes true so the associations are plain joins, because a fetch join is not allowed when
     * the query selects only a count.
     */
    public Long getAllCardsByFiltersCount( Map <String, Map<String,Object>> mapValid){
        CriteriaBuilder builder = db.session().getCriteriaBuilder();
        CriteriaQuery<Long> criteriaQuery = builder.createQuery(Long.class);
        Root<Card> root = criteriaQuery.from(Card.class);
        List<DBFilter<Card>> listDBFilterForCards = createListDBFilterForAllCards(mapValid);
        List<Predicate>  predicates = listDBFilterForCards.stream()
                .map(
                        f->f.createPredicate(builder, root))
                .collect(Collectors.toList());
        addOtherPredicates(mapValid,builder, root,predicates,true) ;
        Predicate whereClause = builder.and(predicates.toArray(new Predicate[predicates.size()]));
        criteriaQuery.select(builder.count(root));
        criteriaQuery.where(whereClause);
        TypedQuery<Long> query = db.session().createQuery(criteriaQuery);
        return  query.getSingleResult();
    }
    /**
     * Turns "mapForAllCars" entries into equality filters, "mapForCardFrom" into inclusive lower
     * bounds and "mapForCardTo" into inclusive upper bounds. Range values are cast to Date, so a
     * non-Date value fails with ClassCastException when the predicate is built. Putting the same
     * date attribute in both range maps selects an inclusive range.
     */
    private List<DBFilter<Card>> createListDBFilterForAllCards(Map <String, Map<String,Object>> mapValid){
        Map<String,Object> mapChValid = mapValid.get("mapForAllCars");
        List<DBFilter<Card>>  collectionFilter = mapChValid.entrySet().stream()
                .map(e->createEqualsFilter(e.getKey(),e.getValue()))
                .collect(Collectors.toList());
        Map<String,Object> mapDFromValid = mapValid.get("mapForCardFrom");
        collectionFilter.addAll(mapDFromValid.entrySet().stream()
                .map(e-> createGreaterThanOrEqualToFilter(e.getKey(),e.getValue()))
                .collect(Collectors.toList()));
        Map<String,Object> mapDToValid = mapValid.get("mapForCardTo");
        collectionFilter.addAll(mapDToValid.entrySet().stream()
                .map(e-> createLessThanFilter(e.getKey(),e.getValue()))
                .collect(Collectors.toList()));
        return collectionFilter;
    }

    /**
     * Each entry maps an attribute name to true for ascending or false for descending. The map's
     * iteration order sets sort priority, so use an ordered map when more than one key is given.
     */
    private List<javax.persistence.criteria.Order> getOrderList(Map<String, Object> mapOrder, Root<Card> root) {
        return mapOrder.entrySet()
                .stream()
                .map(e-> new OrderImpl(root.get(e.getKey()), (Boolean) e.getValue()))
                .collect(Collectors.toList());
    }
    /**
     * Each filter is a lambda that produces its predicate only once a builder and root are
     * supplied.
     */
    private DBFilter<Card> createEqualsFilter(String key, Object value) {
        return (criteriaBuilder, root) -> criteriaBuilder
                .equal(
                        root.get(key),
                        value
                );
    }
    private DBFilter<Card> createLessThanFilter(String key, Object value) {
        return (criteriaBuilder, root) -> criteriaBuilder
                .lessThanOrEqualTo(
                        root.get(key),
                        (Date) value
                );
    }
    private DBFilter<Card> createGreaterThanOrEqualToFilter(String key, Object value) {
        return (criteriaBuilder, root) -> criteriaBuilder
                .greaterThanOrEqualTo(
                        root.get(key),
                        (Date) value
                );
    }
    private void  addOtherPredicates( Map <String, Map<String,Object>> mapValid,
                                       CriteriaBuilder builder,
                                       Root<Card> root,
                                       List<Predicate> predicates,
                                       Boolean isJoin)
    {
        addPredicates(mapValid.get("mapForCardHolder"),builder,root,predicates ,"cardHolder",isJoin);
        addPredicates(mapValid.get("mapForCardProduct"),builder,root,predicates ,"cardProduct",isJoin);
    }
    /**
     * Does nothing for a null or empty map, so no join is added. Otherwise it adds one left join
     * (or fetch) on `attributeName` and an equality predicate for each entry, compared against the
     * joined entity's attributes.
     */
    private <T,K>  void addPredicates(Map<String,Object> mapValid,
                                     CriteriaBuilder builder,
                                     Root<T> root,
                                     List<Predicate> predicates,
                                     String attributeName,
                                     Boolean isJoin)
    {
        if (mapIsValid(mapValid)) {
            // Casting the fetch to `Join` relies on the JPA provider returning a fetch object that
            // also implements `Join`.
            Join<? extends Object,? extends Object> join =
                    isJoin ?
                            root.join(attributeName,JoinType.LEFT) :
                            (Join<? extends Object,? extends Object>)root.fetch(attributeName,JoinType.LEFT);
            List<Predicate> predicateList = getPredicatesEqual(builder,mapValid,join);
            predicates.addAll(predicateList);
        }
    }
    private <T,K> List<Predicate>
    getPredicatesEqual(CriteriaBuilder builder,Map<String,Object> mapCIValid,
                       Join<T,K> join)
    {
        return     mapCIValid.entrySet().stream()
                .map(e-> builder.equal(join.get(e.getKey()),e.getValue()))
                .collect(Collectors.toList());
    }
    private boolean mapIsValid(Map<String,Object> mapToValidate){
        return mapToValidate != null && !mapToValidate.isEmpty();
    }

    /**
     * Replaces all of `secureData` with an encryption of `map`, so entries left out of `map` are
     * lost, then saves the card.
     */
    public void updateSecureData(SSM ssm, SecureKey currentDEK, Card card, Map map)
            throws SMException
    {
        card.setSecureData(ssm.customEncryptMap(currentDEK, map));
        saveOrUpdate(card);
    }
    /**
     * No flush here; the SQL runs when the session next flushes or commits.
     */
    public void saveOrUpdate (Card card) {
        Session session = db.session();
        session.saveOrUpdate(card);
    }

    /**
     * Returns every card of the given product, in no set order.
     */
    public List<Card> getByCardProduct(Long cardProductId) {
        return db.session().createCriteria(Card.class)
                .add(Restrictions.eq("cardProduct.id", cardProductId))
                .list();
    }

}
