/*
 * Fetches a UsageLimit by id through the session, returning null when absent.
 */
package org.jpos.ee;

public class UsageLimitManager extends DBManager<UsageLimit> {
    DB db;
    public UsageLimitManager(DB db) {
        super(db, UsageLimit.class );
        this.db = db;
    }

    public UsageLimit getUsageLimit(Long id) {
        return db.session().get(UsageLimit.class, id);
    }
}
