/*
 * Answers network-management requests by turning the message into its response with result 0000
 * and sending it back. If a service name is configured, it then posts the same message to that key
 * in the default space for five minutes.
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

public class Incoming_800 extends Log implements ISORequestListener, Configurable {

  /**
   * 300000 ms, the time a posted message stays in the space.
   */
  public static final long TTL = 5*60*1000L;

  Space sp;
  String networkManagementService = null;

  public Incoming_800 () { 
    super();
    this.sp = SpaceFactory.getSpace();
  }

  public boolean process (ISOSource source, ISOMsg m) {
    try {
     // The request object itself is changed and sent, so the entry posted below carries the
     // response MTI and field 39.
     m.setResponseMTI();
     m.set(39, "0000");
     source.send (m);
     if (networkManagementService != null) {
       String name = source instanceof BaseChannel ? ((BaseChannel) source).getName() : source.toString();
       info ("Registering '" + name + "' with '" + networkManagementService + "' action=" + m.getString(70));
       sp.out (networkManagementService, m, TTL);
     }
    } catch (Exception e) {
        // A send or post failure is only logged; true is still returned, so the request counts as
        // handled.
        warn (e);
    }
    return true;
  }

  public void setConfiguration(Configuration cfg) {
    networkManagementService = 
      cfg.get("network-management-service", null);
  }
}
