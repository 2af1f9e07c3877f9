// Stand-in for org.jpos.q2.security.KeyStoreAdaptor (jPOS), written from this project's callers.
package org.jpos.q2.security;

import org.jpos.q2.QBeanSupport;
import org.jpos.security.SecureKeyStore;
import org.jpos.util.NameRegistrar;

/** Registers the key store read from property "file" under the bean's name (ks). */
public class KeyStoreAdaptor extends QBeanSupport {
    @Override
    protected void initService() throws Exception {
        // jPOS creates the store class named by property impl; this stub ignores it.
        NameRegistrar.register(getName(), new SecureKeyStore(cfg.get("file")));
    }

    @Override
    protected void destroyService() {
        NameRegistrar.unregister(getName());
    }
}
