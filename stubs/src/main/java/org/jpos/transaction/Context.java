// Stand-in for org.jpos.transaction.Context (jPOS), written from this project's callers.
package org.jpos.transaction;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jpos.util.Loggeable;
import org.jpos.util.Profiler;

/** The data of one transaction, plus a log and a profiler dumped with it. */
public class Context implements Serializable, Loggeable {
    /**
     * Every entry sits in this one map, and the map is serialised with the Context; jPOS's Context
     * also offers put(key, value, true) to keep persistent entries apart, which this stub lacks.
     */
    private final Map<Object, Object> map = new LinkedHashMap<>();
    private final transient List<Object> logs = new ArrayList<>();
    private final transient Profiler profiler = new Profiler();

    public synchronized void put(Object key, Object value) { map.put(key, value); }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Object key) { return (T) map.get(key); }

    /** @return the value, def when absent or null */
    public <T> T get(Object key, T def) {
        T v = get(key);
        return v != null ? v : def;
    }

    public String getString(String key) { return getString(key, null); }

    public String getString(String key, String def) {
        Object v = get(key);
        return v != null ? v.toString() : def;
    }

    public synchronized Object remove(Object key) { return map.remove(key); }

    public synchronized boolean hasKey(String key) { return map.containsKey(key); }

    public synchronized void log(Object msg) { logs.add(msg); }

    public void checkPoint(String detail) { profiler.checkPoint(detail); }

    public synchronized void dump(PrintStream p, String indent) {
        String inner = indent + "  ";
        p.println(indent + "<context>");
        map.forEach((k, v) -> {
            if (v instanceof Loggeable) {
                p.println(inner + k + ":");
                ((Loggeable) v).dump(p, inner + "  ");
            } else {
                String s;
                try {
                    s = String.valueOf(v);
                } catch (RuntimeException e) { // e.g. a lazy entity after its session was closed
                    s = v.getClass().getName();
                }
                p.println(inner + k + ": " + s);
            }
        });
        for (Object o : logs) {
            if (o instanceof Loggeable)
                ((Loggeable) o).dump(p, inner);
            else if (o instanceof Throwable)
                ((Throwable) o).printStackTrace(p);
            else
                p.println(inner + o);
        }
        profiler.dump(p, inner);
        p.println(indent + "</context>");
    }
}
