/*
 * Lets a QBean decide at initialization whether it runs: when shouldInit is true, initService
 * registers the bean under its name and startService hands off to doStartService; otherwise both
 * destroy the bean. stopService removes the name registration either way.
 */
package org.jpos;

import org.jpos.q2.QBeanSupport;
import org.jpos.util.NameRegistrar;

/**
 * This class exist only to be able to conditionally load a QBean based on different criteria.
 */
public abstract class ConditionalQBeanSupport extends QBeanSupport {

    /**
     * Must be set before initService runs; startService reads it again rather than relying on the
     * earlier outcome.
     */
    protected boolean shouldInit;

    @Override
    protected void initService() {
        if (shouldInit) {
            log.info(getName() + " should be initialized");
            NameRegistrar.register(getName(), this);
        } else {
            log.info(getName() + " should NOT be initialized");
            destroy();
        }
    }

    @Override
    protected void startService() throws Exception {
        if (shouldInit) {
            doStartService();
        } else {
            log.info(getName() + " should NOT be started. Destroying it...");
            destroy();
        }
    }

    protected abstract void doStartService() throws Exception;

    @Override
    protected void stopService() {
        NameRegistrar.unregister(getName());
    }
}
