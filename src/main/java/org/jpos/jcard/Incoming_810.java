/*
 * Passes responses to network-management messages on to the configured key in the default space,
 * where they are kept for five minutes. It logs the source channel name and sends no reply.
 */
package org.jpos.jcard;

import org.jpos.core.Configurable;
import org.jpos.core.Configuration;
import org.jpos.iso.BaseChannel;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISORequestListener;
import org.jpos.iso.ISOSource;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;
import org.jpos.util.Log;

public class Incoming_810 extends Log implements ISORequestListener, Configurable {
  Space sp;
  String networkManagementService = null;
  public static final long TTL = 5*60*1000L;

  public Incoming_810 () { 
    super();
    this.sp = SpaceFactory.getSpace();
  }

  public boolean process (ISOSource source, ISOMsg m) {
    // Without network-management-service configured, the response is dropped, yet true is still
    // returned.
    if (networkManagementService != null) {
      sp.out (networkManagementService, m, TTL);
      String name = source instanceof BaseChannel ? ((BaseChannel) source).getName() : source.toString();
      info ("Response received '" + name + "' notifying '" + networkManagementService + "'");
    }
    return true;
  }

  public void setConfiguration(Configuration cfg) {
    // An absent key leaves the field null, which disables forwarding.
    networkManagementService = 
      cfg.get("network-management-service", null);
  }
}
