// Stand-in for org.jpos.util.Logger (jPOS), written from this project's callers.
package org.jpos.util;

/** Every event is written to stdout, whatever the logger's name: one logger serves all names. */
public class Logger {
    private static final Logger LOGGER = new Logger();

    private Logger() { }

    public static Logger getLogger(String name) { return LOGGER; }

    public static void log(LogEvent evt) {
        synchronized (System.out) {
            evt.dump(System.out, "");
            System.out.flush();
        }
    }
}
