package org.jpos.ee;

public class ResultCodeManager {
    private final DB db;

    public ResultCodeManager(DB db) {
        this.db = db;
    }

    /** @return the result code of that mnemonic, null if there is none */
    public ResultCode get(String name) {
        return db.session().createQuery("from ResultCode where name = :name", ResultCode.class)
          .setParameter("name", name).uniqueResult();
    }

    /** @return what rc answers in locale, null if it has nothing for that locale */
    public ResultCodeInfo getInfo(ResultCode rc, String locale) {
        return rc.getLocales().get(locale);
    }
}
