/*
 * Finds PIN change logs by session id through DBManager and saves new or changed logs in the DB's
 * current session.
 */
package org.jpos.ee;

import org.hibernate.Session;

public class ChangePinLogManager extends DBManager<ChangePinLog>{

    private static final String SESSION_ID = "session_id";

    public ChangePinLogManager(DB db) {
        super(db, ChangePinLog.class);
        this.db = db;
    }

    public ChangePinLog findBySessionId(String sessionId){
        return super.getItemByParam(SESSION_ID, sessionId, true);
    }

    /**
     * Only attaches the log to the session; Hibernate writes the row when that session flushes or
     * its transaction commits.
     */
    public void saveOrUpdate(ChangePinLog changePinLog){
        Session session = this.db.session();
        session.saveOrUpdate(changePinLog);
    }
}
