/*
 * Routes each incoming ISO request to a listener class named by the configured prefix followed by
 * the MTI without its first character. A new listener is created for every message, given this
 * logger with a realm suffixed by the MTI and this configuration when it accepts them, and then
 * asked to process the message. Lookup, instantiation and MTI errors are logged as warnings, and
 * the method returns false.
 */
package org.jpos.jcard;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISORequestListener;
import org.jpos.iso.ISOSource;
import org.jpos.util.Log;
import org.jpos.util.LogSource;

public class Dispatcher extends Log implements ISORequestListener, Configurable {
    Configuration cfg;
    public Dispatcher() {
        super();
    }
    public void setConfiguration (Configuration cfg) {
        this.cfg = cfg;
    }

    public boolean process (ISOSource source, ISOMsg m) {
        try {
            String mti = m.getMTI();
            // For example, prefix "com.acme.Handler" and MTI "0200" give the class
            // "com.acme.Handler200". With no prefix, the bare MTI digits are used as the class
            // name.
            String className = cfg.get("prefix", "") + mti.substring(1);
            Class c = Class.forName (className);
            if (c == null)
                return false;
            // The class needs an accessible no-argument constructor; otherwise it fails with an
            // exception that is only logged as a warning.
            ISORequestListener rl = (ISORequestListener) c.newInstance();
            if (rl instanceof LogSource) {
                ((LogSource) rl)
                    .setLogger(getLogger(), 
                               getRealm()+"-"+mti);                
            }
            if (rl instanceof Configurable) {
                ((Configurable) rl).setConfiguration (cfg);
            }
            return rl.process (source, m);
        } catch (ClassNotFoundException e) {
            warn (e.getClass().getName()+" "+e.getMessage());
        } catch (InstantiationException e) {
            warn (e);
        } catch (IllegalAccessException e) {
            warn (e);
        } catch (ISOException e) {
            warn (e);
        }
        return false;
    }
}
