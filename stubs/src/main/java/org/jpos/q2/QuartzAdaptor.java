// Stand-in for the Quartz adaptor QBean (jPOS-EE), written from this project's callers.
package org.jpos.q2;

import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs QuartzJobSupport jobs on Quartz cron schedules. Descriptor:
 * <pre>
 * &lt;quartz class="org.jpos.q2.QuartzAdaptor" name="quartz"&gt;
 *   &lt;job class="org.jpos.jcard.batch.OCTConfirmation" name="oct-confirmation" when="0 0/5 * * * ?"&gt;
 *     &lt;property name="minutes" value="30"/&gt;
 *   &lt;/job&gt;
 * &lt;/quartz&gt;
 * </pre>
 * when = Quartz cron expression (seconds first); name defaults to the class' simple name; the job's
 * &lt;property&gt; children are its Configuration (as in Q2 descriptors).
 */
public class QuartzAdaptor extends QBeanSupport {
    private Scheduler scheduler;

    @Override
    protected void initService() throws Exception {
        Properties p = new Properties();
        p.put("org.quartz.scheduler.instanceName", getName());
        p.put("org.quartz.scheduler.skipUpdateCheck", "true");
        p.put("org.quartz.threadPool.threadCount", "4");
        p.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        scheduler = new StdSchedulerFactory(p).getScheduler();
        scheduler.setJobFactory((bundle, s) -> (Job) bundle.getJobDetail().getJobDataMap().get("job"));
        for (Node n = getPersist().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element) || !"job".equals(n.getNodeName()))
                continue;
            Element e = (Element) n;
            QuartzJobSupport job = (QuartzJobSupport) Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
            String name = e.hasAttribute("name") ? e.getAttribute("name") : job.getClass().getSimpleName();
            job.setup(this, name);
            job.setConfiguration(Q2.configuration(e));
            JobDetail detail = JobBuilder.newJob(job.getClass()).withIdentity(name).build();
            detail.getJobDataMap().put("job", job);
            scheduler.scheduleJob(detail, TriggerBuilder.newTrigger().withIdentity(name)
              .withSchedule(CronScheduleBuilder.cronSchedule(e.getAttribute("when"))).build());
            log.info("job " + name + " scheduled '" + e.getAttribute("when") + "'");
        }
    }

    @Override
    protected void startService() throws Exception { scheduler.start(); }

    @Override
    protected void stopService() throws Exception { scheduler.shutdown(false); }
}
