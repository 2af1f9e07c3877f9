/*
 * Reads and writes cardholder phones through the Hibernate session of the shared `DB`. The lookup
 * first turns an external real id into a cardholder id through `CardHolderManager`, then queries
 * phones by that id.
 */
package org.jpos.ee;

import java.util.Iterator;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class CardHolderPhoneManager extends DBManager<CardHolderPhone> {
    public CardHolderPhoneManager(DB db) {
        super(db, CardHolderPhone.class);
    this.db = db;

    }
    /**
     * Returns null when `realId` is null or matches no cardholder. Otherwise it returns only the
     * first row of the query list, with no ordering, even when the holder has several phones.
     */
    public CardHolderPhone getPhonesByRealId(String realId)
            throws HibernateException {
        Query query;

        CardHolderPhone chPhone = null;
        CardHolderManager cardHolderManager = new CardHolderManager(db);
        Long cardholderid =cardHolderManager.getCardHolderIdByRealId(realId);
        if (realId != null && cardholderid !=null) {
            query = db.session().createQuery("from org.jpos.ee.CardHolderPhone "
                    + "as phones where phones.cardHolder.id =:cardholderid");
            query.setParameter("cardholderid", cardholderid);
            Iterator iter = query.list().iterator();
            if (iter.hasNext()) {
                chPhone = (CardHolderPhone) iter.next();
            }
        }
        return chPhone;
    }
    public void saveOrUpdate(CardHolderPhone cardHolderPhone) {
        Session session = db.session();
        session.saveOrUpdate(cardHolderPhone);
        // Flushing sends the SQL at once, so constraint errors surface here rather than at commit.
        session.flush();
    }
}
