package org.jpos.ee;

public class ConsumerManager {
    private final DB db;

    public ConsumerManager(DB db) {
        this.db = db;
    }

    /** @return the consumer, null when there is none with that id */
    public Consumer getById(String id) {
        return db.session().get(Consumer.class, id);
    }
}
