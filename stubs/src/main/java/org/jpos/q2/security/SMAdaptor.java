// Stand-in for org.jpos.q2.security.SMAdaptor (jPOS), written from this project's callers.
package org.jpos.q2.security;

import org.jpos.q2.QBeanSupport;
import org.jpos.security.jceadapter.SSM;
import org.jpos.util.NameRegistrar;

/** Registers a software SSM under the bean's name (ssm). */
public class SMAdaptor extends QBeanSupport {
    @Override
    protected void initService() {
        // jPOS creates the class named by property impl; this stub always makes an SSM.
        NameRegistrar.register(getName(), new SSM());
    }

    @Override
    protected void destroyService() {
        NameRegistrar.unregister(getName());
    }
}
