/*
 * Keeps network links alive and rotates their keys from a background thread. Incoming messages
 * taken from the configured space queue register their ISO channel as a link, or refresh its
 * activity time if it is already registered. Each link's STAN is seeded from field 11 of the first
 * message seen. Links that stay idle past the inactivity timeout get a 2800 echo request and are
 * dropped if it cannot be sent. Any link whose key is older than KEY_VALIDITY gets a key change
 * request. The two checks alternate for as long as the bean runs.
 */
package org.jpos.jcard;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.Constants;
import org.jpos.iso.BaseChannel;
import org.jpos.iso.ISOChannel;
import org.jpos.iso.ISODate;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOSource;
import org.jpos.iso.ISOUtil;
import org.jpos.q2.QBeanSupport;
import org.jpos.space.Space;
import org.jpos.space.SpaceFactory;

public class NetworkManagementService extends QBeanSupport
    implements Runnable, Constants
{
    /**
     * All timings are in milliseconds. DELAY bounds both each queue poll and the length of one
     * collection pass.
     */
    public static final long TIMEOUT = 15000L; 
    public static final long DELAY = 15000L; 
    public static final long INACTIVITY_TIMEOUT = 45000L;
    /**
     * One hour; once a link's last key change is older than this, checkConnections sends a key
     * change request.
     */
    public static final long KEY_VALIDITY = 3600000L; 
    String queue;
    /**
     * Set from "inactivity-timeout" in setConfiguration, defaulting to INACTIVITY_TIMEOUT;
     * LinkInfo.hasActivity compares against it.
     */
    long inactivityTimeout;
    final Space sp = SpaceFactory.getSpace();
    /**
     * Persistent space shared across instances; getPekUnderLmk reads from it.
     */
    final static Space<String,String> psp = SpaceFactory.getSpace("je:netmgnt");
    /**
     * Registered links keyed by the channel that delivered their first message; both checks in
     * run() read and change this map.
     */
    Map<ISOSource,LinkInfo> links = new HashMap<>();

    protected void startService() {
        // The thread name comes from the bean's name, and run() keeps looping until the service
        // stops.
        new Thread (this, getName()).start();
    }

    @Override
    public void run() {
        while (running()) {
            checkNewConnections();
            checkConnections ();
        }
    }
    /**
     * Drains the queue for at most DELAY ms. Only ISOMsg entries that carry field 11 and came from
     * an ISOChannel register or refresh a link; any other entry is discarded without breaking the
     * loop.
     */
    private void checkNewConnections() {
        Object o;
        long end = System.currentTimeMillis() + DELAY;
        do {
            // Blocks for up to DELAY waiting for an entry; a null result means the queue stayed
            // empty and ends the pass early.
            o = sp.in(queue, DELAY);
            if (o instanceof ISOMsg) {
                ISOMsg m = (ISOMsg) o;
                ISOSource source = m.getSource();
                if (m.hasField(11) && source instanceof ISOChannel) {
                    LinkInfo link = links.get(source);
                    if (link == null) {
                        // Field 11 must be numeric here, or parseLong throws and ends the run
                        // loop.
                        link = new LinkInfo (Long.parseLong(m.getString(11)));
                        links.put (source, link);
                    } else {
                        link.touch();
                    }
                }
            }
        } while (o != null && System.currentTimeMillis() < end);
    }

    public static String getPekUnderLmk() {
        // rdp reads without removing and without waiting, so the result is null when no key has
        // been stored.
        return psp.rdp("pek.under.lmk");
    }

    /**
     * A freshly registered link has lastKeyChange 0, so the first pass after registration already
     * sends it a key change request if the channel is connected.
     */
    private void checkConnections() {
        // Iterates over a copy of the keys so that links.remove inside the loop does not disturb
        // the map's own iterator.
        Set<ISOSource> sources = new HashSet<>();
        for (ISOSource source : links.keySet()) {
            sources.add (source);
        }
        for (ISOSource source : sources) {
            LinkInfo link = links.get (source);
            // With the default 45000 ms timeout, a link last touched 30 s ago is left alone, while
            // one idle for 50 s gets an echo.
            if (!link.hasActivity()) {
                if (!sendEcho(source, link.getNextStan()) ) {
                    String name = source instanceof BaseChannel ?
                            ((BaseChannel)source).getName() : source.toString();
                    getLog().info ("De-registering '" + name + "' from NetworkManagementService '" + queue + "'");
                    links.remove (source);
                }
            }
            if (System.currentTimeMillis() - link.lastKeyChange > KEY_VALIDITY) {
                if (sendKeyChangeRequest (source, link.getNextStan())) {
                    // The key time only advances when the send succeeds, so a failed request is
                    // retried on the next pass.
                    link.lastKeyChange = System.currentTimeMillis();
                }
            }

        }
    }
    /**
     * Returns false when the channel is disconnected or the send throws; either result causes the
     * caller to de-register the link.
     */
    private boolean sendEcho (ISOSource source, long stan) {
        try {
            if (!source.isConnected())
                return false;
            source.send (createRequest(stan, "301"));
            return true;
        } catch (Exception ignored) { }
        return false;
    }
    private boolean sendKeyChangeRequest (ISOSource source, long stan) {
        try {
            if (source.isConnected()) {
                ISOMsg m = createRequest(stan, "181");
                // Field 96 carries the configured "message-security-code" hex string converted to
                // bytes, with a fixed default when the property is absent.
                m.set(96, ISOUtil.hex2byte(cfg.get("message-security-code", "FFFFFFFFFFFFFFFF")));
                source.send(m);
                return true;
            } else {
                String name = source instanceof BaseChannel ?
                        ((BaseChannel)source).getName() : source.toString();
                getLog().info ("Unable to send key change request - source is not connected " + name);
            }
        } catch (Exception e) {
            getLog().warn (e);
        }
        return false;
    }
    private ISOMsg createRequest (long stan, String action)
        throws ISOException
    {
        ISOMsg m = new ISOMsg("2800");
        m.set(7, ISODate.getDateTime(new Date()));
        // The STAN is reduced modulo 10^12 to fit 12 digits, so a STAN of 1000000000005 is sent as
        // 000000000005.
        m.set(11, ISOUtil.zeropad(stan%1000000000000L, 12));
        m.set(70, action);
        return m;
    }

    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        this.cfg = cfg;
        // The queue name is mandatory; without it the bean fails to configure.
        queue = cfg.get("queue", null);
        if (queue == null)
            throw new ConfigurationException("'queue' property not configured");
        inactivityTimeout = cfg.getLong("inactivity-timeout", INACTIVITY_TIMEOUT); 
    }

    /**
     * Per-channel state: the running STAN, the last inbound message time and the last successful
     * key change time.
     */
    public class LinkInfo {
        long stan;
        long lastMessage;
        long lastKeyChange;
        public LinkInfo(long stan) {
            this.stan = stan;
            this.lastMessage = System.currentTimeMillis();
        }
        public long getStan() {
            return stan;
        }
        public void setStan(long stan) {
            this.stan = stan;
        }
        public long getNextStan() {
            // Pre-increments, so a link seeded with STAN 42 sends 43 on its first request.
            return ++stan;
        }
        public long getLastMessage() {
            return lastMessage;
        }
        public void setLastMessage(long lastMessage) {
            this.lastMessage = lastMessage;
        }
        public void touch() {
            this.lastMessage = System.currentTimeMillis();
        }
        public boolean hasActivity() {
            // Strict comparison: exactly inactivityTimeout ms of silence already counts as
            // inactive.
            return System.currentTimeMillis() - lastMessage < inactivityTimeout;
        }
    }
}
