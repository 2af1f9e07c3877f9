/*
 * Service that pings the security module on a background thread and logs the result. startService
 * resolves the client and starts the thread. run then repeats, while the service is running: echo,
 * log the reply or the error, and wait timeout milliseconds on a private lock. stopService
 * interrupts the thread, which ends the wait, sends an alert and stops the service.
 */
package org.jpos.jcard.sm;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.core.Environment;
import org.jpos.jcard.sm.client.SMClient;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.notification.helper.ELKNotificationHelper;
import org.jpos.q2.QBeanSupport;
import org.jpos.security.SMException;
import org.jpos.util.NameRegistrar;

public class SMConnectionChecker extends QBeanSupport implements Runnable {
    private final Object lock = new Object();
    private SMClient smClient;
    private Thread checkThread;
    /**
     * Milliseconds between checks; a value of 0 makes each wait last until an interrupt or a
     * notify.
     */
    private long timeout;

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        timeout = cfg.getLong("timeout");
    }

    @Override
    public void run() {
        synchronized (lock) {
            while (running()) {
                try {
                    String response = smClient.echo("");
                    log.info("HSM client connection OK: " + response);
                } catch (SMException ex) {
                    log.error(ex);
                }
                try {
                    lock.wait(timeout);
                } catch (InterruptedException e) {
                    ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03021, e.getMessage()));
                    log.error(e);
                    stop();
                }
            }
            stop();
        }
    }

    @Override
    protected void startService() {
        try {
            smClient = new SMClientProvider(Environment.getEnvironment()).get();
            checkThread = new Thread(this);
            checkThread.start();
        } catch (NameRegistrar.NotFoundException ex) {
            log.error("HSM adapter not found", ex);
            // Without a client no thread is started, and the service stops itself.
            stop();
        }
    }

    @Override
    protected void stopService() {
        if (checkThread != null)
            checkThread.interrupt();
    }
}
