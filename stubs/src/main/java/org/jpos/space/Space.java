// Stand-in for org.jpos.space.Space (jPOS), written from this project's callers.
package org.jpos.space;

/** Tuple space: entries are queued per key; timeouts in milliseconds. */
public interface Space<K, V> {
    void out(K key, V value);
    /** the entry expires after timeout ms */
    void out(K key, V value, long timeout);
    /** take, null after timeout ms */
    V in(Object key, long timeout);
    /** non-blocking take */
    V inp(Object key);
    /** non-blocking read */
    V rdp(Object key);
}
