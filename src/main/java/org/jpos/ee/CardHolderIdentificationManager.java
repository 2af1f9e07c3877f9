/*
 * Looks up and saves CardHolderIdentification records through the session of the given DB. Finding
 * a holder's identification takes two queries, first the holder id for a realId and then the
 * identifications of that id, and saving flushes at once.
 */
package org.jpos.ee;

import java.util.Iterator;

import org.hibernate.HibernateException;
import org.hibernate.Query;

/**
 * App specific CardHolderIdentification Manager
 */
public class CardHolderIdentificationManager extends DBManager<CardHolderIdentification> {

    /**
     * Stores db in the field that the queries below read.
     */
    public CardHolderIdentificationManager(DB db) {

        super(db, CardHolderIdentification.class);
        this.db = db;

    }

    /**
     * A new CardHolderManager on the same DB resolves the holder id; if realId or that id is null,
     * it returns null. Otherwise it returns the first identification returned, and with no ORDER
     * BY a holder with several identifications may yield any one of them.
     */
    public CardHolderIdentification getIdentificationsByRealId(String realId) throws HibernateException {

        CardHolderIdentification chIdentification = null;
        CardHolderManager cardHolderManager = new CardHolderManager(db);
        Long cardholderid = cardHolderManager.getCardHolderIdByRealId(realId);
           if(realId != null && cardholderid != null){
                    Query query = db.session().createQuery(
                    "from org.jpos.ee.CardHolderIdentification as identifications where identifications.cardHolder.id =:cardholderid"
             );
                query.setParameter("cardholderid", cardholderid);
                Iterator iter = query.list().iterator();
                if(iter.hasNext()) {
                    chIdentification = (CardHolderIdentification) iter.next();
                }
            }
        return chIdentification;

    }

    /**
     * The flush makes the insert or update run now, so errors surface in this call.
     */
    public void saveOrUpdate(CardHolderIdentification identification) {

        db.session().saveOrUpdate(identification);
        db.session().flush();
    }

}
