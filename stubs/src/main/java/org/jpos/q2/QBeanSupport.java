// Stand-in for org.jpos.q2.QBeanSupport (jPOS), written from this project's callers.
package org.jpos.q2;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.util.Log;
import org.jpos.util.Logger;
import org.w3c.dom.Element;

/**
 * Base of the QBeans. Q2 calls setServer, setName, setPersist (the descriptor's root element),
 * setConfiguration (its &lt;property&gt; children), init, start; stop and destroy at shutdown.
 * The service hooks run once per state change; stop()/destroy() may be called from inside them.
 */
public class QBeanSupport implements QBeanSupportMBean, Configurable {
    private static final int NEW = -1, STOPPED = 0, STOPPING = 1, STARTING = 2, STARTED = 3, FAILED = 4, DESTROYED = 5;
    private volatile int state = NEW;
    private String name;
    private Q2 server;
    private Element persist;
    protected Configuration cfg;
    protected Log log = new Log(Logger.getLogger("Q2"), getClass().getSimpleName());

    public void setServer(Q2 server) { this.server = server; }
    public Q2 getServer() { return server; }

    public void setName(String name) {
        this.name = name;
        log.setLogger(Logger.getLogger(getLogger()), name);
    }

    public String getName() { return name; }
    public Log getLog() { return log; }
    /** @return the logger name */
    public String getLogger() { return "Q2"; }
    public String getRealm() { return name; }

    public void setConfiguration(Configuration cfg) throws ConfigurationException { this.cfg = cfg; }

    public void setPersist(Element persist) { this.persist = persist; }
    /** @return the root element of this bean's deploy descriptor (null when not deployed by Q2) */
    protected Element getPersist() { return persist; }

    public boolean running() { return state == STARTING || state == STARTED; }

    public void init() {
        if (state != NEW)
            return;
        try {
            initService();
            if (state == NEW)
                state = STOPPED;
        } catch (Throwable t) {
            state = FAILED;
            log.warn(t);
        }
    }

    public void start() {
        if (state != STOPPED && state != FAILED)
            return;
        state = STARTING;
        try {
            startService();
            if (state == STARTING)
                state = STARTED;
        } catch (Throwable t) {
            state = FAILED;
            log.warn(t);
        }
    }

    public void stop() {
        if (state != STARTING && state != STARTED)
            return;
        state = STOPPING;
        try {
            stopService();
        } catch (Throwable t) {
            log.warn(t);
        }
        state = STOPPED;
    }

    public void destroy() {
        if (state == DESTROYED)
            return;
        stop();
        state = DESTROYED;
        try {
            destroyService();
        } catch (Throwable t) {
            log.warn(t);
        }
    }

    protected void initService() throws Exception { }
    protected void startService() throws Exception { }
    protected void stopService() throws Exception { }
    protected void destroyService() throws Exception { }
}
