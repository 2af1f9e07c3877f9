// Stand-in for org.jpos.space.SpaceUtil (jPOS), written from this project's callers.
package org.jpos.space;

public class SpaceUtil {
    /** next value of the counter kept under key (1 on first use) */
    @SuppressWarnings("unchecked")
    public static long nextLong(Space sp, String key) {
        synchronized (sp) {
            Long l = (Long) sp.inp(key);
            l = l == null ? 1L : l + 1;
            sp.out(key, l);
            return l;
        }
    }
}
