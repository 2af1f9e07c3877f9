// Stand-in for org.jpos.util.Logger (jPOS), written from this project's callers.
package org.jpos.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Named loggers; every event is written to stdout. */
public class Logger {
    private static final Map<String, Logger> loggers = new ConcurrentHashMap<>();
    private final String name;

    private Logger(String name) { this.name = name; }

    public static Logger getLogger(String name) {
        return loggers.computeIfAbsent(name != null ? name : "", Logger::new);
    }

    public String getName() { return name; }

    public static void log(LogEvent evt) {
        synchronized (System.out) {
            evt.dump(System.out, "");
            System.out.flush();
        }
    }
}
