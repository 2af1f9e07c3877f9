// Stand-in for org.jpos.space.TSpace (jPOS), written from this project's callers.
package org.jpos.space;

import java.io.*;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * In-memory space with real blocking (wait/notify) and entry expiration.
 * With a file it is persistent: the entries are re-read at start and written back after each change.
 */
public class TSpace<K, V> implements Space<K, V> {
    private HashMap<Object, LinkedList<Entry>> entries = new HashMap<>();
    private final File file;

    private static class Entry implements Serializable {
        final Object value;
        final long expires;
        Entry(Object value, long expires) { this.value = value; this.expires = expires; }
    }

    public TSpace() { this(null); }

    @SuppressWarnings("unchecked")
    public TSpace(File file) {
        this.file = file;
        if (file != null && file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                entries = (HashMap<Object, LinkedList<Entry>>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("cannot read space " + file, e);
            }
        }
    }

    public void out(K key, V value) { out(key, value, 0L); }

    public synchronized void out(K key, V value, long timeout) {
        // A null value is dropped silently here, whereas jPOS TSpace throws NullPointerException
        // for a null key or value.
        if (value == null)
            return;
        entries.computeIfAbsent(key, k -> new LinkedList<>())
          .add(new Entry(value, timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE));
        save();
        notifyAll();
    }

    public V in(Object key, long timeout) { return take(key, timeout, true); }
    public V inp(Object key) { return take(key, 0L, true); }
    public V rdp(Object key) { return take(key, 0L, false); }

    @SuppressWarnings("unchecked")
    private synchronized V take(Object key, long timeout, boolean remove) {
        long deadline = System.currentTimeMillis() + timeout;
        for (;;) {
            LinkedList<Entry> l = entries.get(key);
            if (l != null) {
                long now = System.currentTimeMillis();
                for (Iterator<Entry> it = l.iterator(); it.hasNext(); ) {
                    Entry e = it.next();
                    if (e.expires <= now) {
                        it.remove();
                    } else {
                        if (remove)
                            it.remove();
                        if (l.isEmpty())
                            entries.remove(key);
                        if (remove)
                            save();
                        return (V) e.value;
                    }
                }
                entries.remove(key);
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0)
                return null;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private void save() {
        if (file == null)
            return;
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(entries);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write space " + file, e);
        }
    }
}
