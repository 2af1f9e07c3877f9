// Stand-in for org.jpos.ee.RevisionManager (jPOS-EE), written from this project's callers.
package org.jpos.ee;

public class RevisionManager {
    private final DB db;

    public RevisionManager(DB db) {
        this.db = db;
    }

    public Revision createRevision(User author, String ref, String info) {
        Revision r = new Revision(author, ref, info);
        db.save(r);
        return r;
    }
}
