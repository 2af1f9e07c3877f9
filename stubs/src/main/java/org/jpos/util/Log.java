// Stand-in for org.jpos.util.Log (jPOS), written from this project's callers.
package org.jpos.util;

/** Writes one LogEvent per call (tag = level) through its Logger. */
public class Log implements LogSource {
    private Logger logger;
    private String realm;

    public Log() { }

    public Log(Logger logger, String realm) {
        setLogger(logger, realm);
    }

    public void setLogger(Logger logger, String realm) {
        this.logger = logger;
        this.realm = realm;
    }

    public Logger getLogger() { return logger; }
    public String getRealm() { return realm; }

    public LogEvent createInfo() { return new LogEvent("info", realm); }

    public void info(Object msg) { log("info", msg, null); }
    public void warn(Object msg) { log("warn", msg, null); }
    public void error(Object msg) { log("error", msg, null); }
    public void error(Object msg, Object detail) { log("error", msg, detail); }

    private void log(String level, Object msg, Object detail) {
        LogEvent evt = new LogEvent(level, realm);
        evt.addMessage(msg);
        if (detail != null)
            evt.addMessage(detail);
        // The stored logger goes unused; in jPOS the event carries this Log as source, choosing
        // its Logger.
        Logger.log(evt);
    }
}
