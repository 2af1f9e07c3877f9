/*
 * Reads and writes SicoreProcess rows with HQL on the DB session. It can fetch the most recently
 * updated process in a status, fetch one by id, save a new process, or update one. Updating
 * refreshes lastUpdated first, so the newest-by-status lookup reflects the latest write.
 */
package org.jpos.ee;

import java.time.LocalDateTime;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.hibernate.query.Query;

public class SicoreProcessManager extends DBManager<SicoreProcess> {

    /**
     * Descending lastUpdated order plus the one-row limit below make the status lookup return only
     * the latest process in that status.
     */
    private static final String QUERY_FIND_BY_STATUS = "from org.jpos.ee.SicoreProcess as sicore_process where sicore_process.status =:status order by sicore_process.lastUpdated desc";
    private static final String QUERY_FIND_BY_ID = "from org.jpos.ee.SicoreProcess as sicore_process where sicore_process.id =:id";

    public SicoreProcessManager(final DB db) {
        super(db, SicoreProcess.class);
    }

    public Optional<SicoreProcess> findProcessByStatus(final SicoreProcess.Status status) {
        // Binds the enum's name string rather than the enum; a null status throws
        // NullPointerException at status.name().
        Query query =  db.session().createQuery(QUERY_FIND_BY_STATUS)
                .setParameter("status", status.name())
                .setMaxResults(1);

        var list = query.list();
        if (CollectionUtils.isEmpty(list)) {
            return Optional.empty();
        }
        return Optional.ofNullable((SicoreProcess) list.get(0));
    }

    /**
     * An id with no row gives an empty Optional instead of null.
     */
    public Optional<SicoreProcess> findById(Long id) {
        Query query =  db.session().createQuery(QUERY_FIND_BY_ID);
        query.setParameter("id", id);

        var list = query.list();
        if (CollectionUtils.isEmpty(list)) {
            return Optional.empty();
        }
        return Optional.ofNullable((SicoreProcess) list.get(0));
    }

    public void save(SicoreProcess sicoreProcess) {
        // Does not touch lastUpdated; only update stamps it.
        db.session().save(sicoreProcess);
    }

    public void update(SicoreProcess sicoreProcess) {
        // The timestamp is set before update so the new value is written along with the rest of
        // the entity.
        sicoreProcess.setLastUpdated(LocalDateTime.now());
        db.session().update(sicoreProcess);
    }
}
