/*
 * Counts FastTransaction rows for one account whose timestamp falls inside a closed date window,
 * using HQL on the current session.
 */
package org.jpos.ee;

import java.util.Date;

import org.hibernate.query.Query;

public class FastTransactionManager extends DBManager<FastTransaction>{

    /**
     * This class keeps its own db reference, set in the constructor, and the count query uses it.
     */
    DB db;

    public FastTransactionManager(DB db){
        super(db, FastTransaction.class);
        this.db = db;
    }


    /**
     * Both bounds are inclusive, so a row stamped exactly at endDate is counted. A count query
     * returns a single row, so uniqueResult gives a Long, 0 when nothing matches; a null account
     * matches no rows.
     */
    public Long getCountByDateAndAccount(Date startDate, Date endDate, Long account){
        Query query = db.session().createQuery(" select count(FT.id) from org.jpos.ee.FastTransaction as FT " +
                "where FT.account =:account and FT.timestamp >= :startDate and FT.timestamp <= :endDate")
                .setParameter("account", account).setParameter("startDate", startDate).setParameter("endDate", endDate);
        return (Long) query.uniqueResult();
    }
}
