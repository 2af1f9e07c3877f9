// Stand-in for org.jpos.ee.SysConfigManager (jPOS-EE), written from this project's callers.
package org.jpos.ee;

public class SysConfigManager {
    private final DB db;

    public SysConfigManager(DB db) {
        this.db = db;
    }

    /** Value stored under {@code id}, or null. */
    public String get(String id) {
        SysConfig cfg = db.session().get(SysConfig.class, id);
        return cfg != null ? cfg.getValue() : null;
    }

    /** Entries whose id matches the SQL LIKE {@code pattern}, ordered by id. */
    public SysConfig[] getAll(String pattern) {
        return db.session().createQuery("from SysConfig c where c.id like :p order by c.id", SysConfig.class)
          .setParameter("p", pattern).list().toArray(new SysConfig[0]);
    }
}
