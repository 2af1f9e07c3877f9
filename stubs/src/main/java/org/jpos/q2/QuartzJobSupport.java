// Stand-in for org.jpos.q2.QuartzJobSupport (jPOS), written from this project's callers.
package org.jpos.q2;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.util.Log;
import org.jpos.util.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * A scheduled job: QuartzAdaptor creates one instance per &lt;job&gt;, configures it and has Quartz call
 * execute() -> run() on it at each firing (never two runs of the same job at once).
 * running() is false once the adaptor stops.
 */
@DisallowConcurrentExecution
public abstract class QuartzJobSupport implements Job, Configurable {
    private Configuration cfg;
    private Log log = new Log(Logger.getLogger("Q2"), getClass().getSimpleName());
    private QBeanSupport adaptor;

    public abstract void run();

    public void execute(JobExecutionContext context) {
        try {
            run();
        } catch (Throwable t) {
            log.error(t);
        }
    }

    void setup(QBeanSupport adaptor, String name) {
        this.adaptor = adaptor;
        log = new Log(Logger.getLogger(adaptor.getLogger()), name);
    }

    public void setConfiguration(Configuration cfg) throws ConfigurationException { this.cfg = cfg; }
    public Configuration getConfiguration() { return cfg; }
    public Log getLog() { return log; }
    public boolean running() { return adaptor == null || adaptor.running(); }
}
