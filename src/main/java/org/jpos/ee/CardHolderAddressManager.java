/*
 * Reads and writes CardHolderAddress rows through the session of the given DB. Each write calls
 * flush right away, so its SQL runs, and any constraint error is thrown, inside the call rather
 * than at commit; evict is the only operation that does not flush.
 */
package org.jpos.ee;

import java.util.Iterator;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * App specific CardHolderAddress Manager
 */
public class CardHolderAddressManager extends DBManager<CardHolderAddress> {

    /**
     * Kept for the queries below; the same DB is also passed to the superclass.
     */
    DB db;

    public CardHolderAddressManager(DB db) {

        super(db, CardHolderAddress.class);
        this.db = db;

    }

    /**
     * The path cardHolder.realId is an implicit inner join, so a holder with no address is not
     * found; it returns the first match or null, and null when realId is null.
     */
    public CardHolder getByRealId(String realId) throws HibernateException {

        CardHolder ch = null;
           if(realId != null){
                  Query query = db.session().createQuery(
                  "select cardholder.cardHolder from org.jpos.ee.CardHolderAddress as cardholder where cardholder.cardHolder.realId =:realId "
             );
                query.setParameter("realId", realId);
                Iterator iter = query.list().iterator();
                if(iter.hasNext()) {
                    ch = (CardHolder) iter.next();
                }
            }
        return ch;

    }

    /**
     * Newest address first by id; results are read-only, so changes made to them are not written
     * on flush.
     */
    public List<CardHolderAddress> getByCardHolder(CardHolder cardHolder) {

        return db.session().createCriteria(CardHolderAddress.class)
                .add(Restrictions.eq("cardHolder", cardHolder))
                .addOrder(Order.desc("id"))
                .setReadOnly(true)
                .setCacheable(false)
                .list();

    }

    public void saveOrUpdate(CardHolderAddress cardHolderAddress){

        Session session = db.session();
        session.saveOrUpdate(cardHolderAddress);
        session.flush();

    }

    public void remove(CardHolderAddress cardHolderAddressToRemove) {

        Session session = db.session();
        session.remove(cardHolderAddressToRemove);
        session.flush();

    }

    public void merge(CardHolderAddress cardHolderAddressToChange) {

        Session session = db.session();
        session.merge(cardHolderAddressToChange);
        session.flush();

    }

    /**
     * Detaches the address from the session without flushing, so unflushed changes to it are not
     * written.
     */
    public void evict(CardHolderAddress cardHolderAddressToChange) {

        Session session = db.session();
        session.evict(cardHolderAddressToChange);

    }

    /**
     * Reattaches a detached address to the session and flushes the resulting update.
     */
    public void update(CardHolderAddress cardHolderAddressToChange) {

        Session session = db.session();
        session.update(cardHolderAddressToChange);
        session.flush();

    }

}
