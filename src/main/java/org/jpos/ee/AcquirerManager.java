/*
 * Looks up an Acquirer by institution id through a Hibernate criteria query on the DB's current
 * session.
 */
package org.jpos.ee;

import org.hibernate.criterion.Restrictions;

public class AcquirerManager {

    DB db;

    public AcquirerManager(DB db) {
        this.db = db;
    }

    /**
     * Returns null when no row matches.
     */
    public Acquirer getAcquirerByInstitutionId(String institutionId) {
        return (Acquirer) db.session()
                .createCriteria(Acquirer.class)
                .add(Restrictions.eq("institutionId", institutionId))
                .uniqueResult();
    }
}
