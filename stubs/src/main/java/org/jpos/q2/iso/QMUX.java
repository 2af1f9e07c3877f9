// Stand-in for org.jpos.q2.iso.QMUX (jPOS), written from this project's callers.
package org.jpos.q2.iso;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jpos.iso.BaseChannel;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.MUX;
import org.jpos.iso.packager.GenericPackager;
import org.jpos.q2.QBeanSupport;
import org.jpos.util.NameRegistrar;

/**
 * Client channel + MUX in one QBean, registered as {@code mux.<name>}: keeps a BaseChannel connected
 * to properties {@code host} (default localhost) and {@code port}, reconnecting after
 * {@code reconnect-delay} ms; request() sends a message and waits for the message coming back with
 * the same fields 11 and 41. Other incoming messages are logged and dropped.
 */
public class QMUX extends QBeanSupport implements MUX, Runnable {
    private final Map<String, BlockingQueue<ISOMsg>> pending = new ConcurrentHashMap<>();
    private ISOPackager packager;
    private volatile BaseChannel channel;

    public static MUX getMUX(String name) throws NameRegistrar.NotFoundException {
        return (MUX) NameRegistrar.get("mux." + name);
    }

    @Override
    protected void initService() throws ISOException {
        packager = new GenericPackager("jar:packager/jcard.xml");
        NameRegistrar.register("mux." + getName(), this);
    }

    @Override
    protected void startService() {
        new Thread(this, getName()).start();
    }

    @Override
    protected void stopService() {
        if (channel != null)
            channel.disconnect();
    }

    @Override
    protected void destroyService() {
        NameRegistrar.unregister("mux." + getName());
    }

    private boolean isConnected() {
        BaseChannel ch = channel;
        return ch != null && ch.isConnected();
    }

    public void run() {
        while (running()) {
            BaseChannel ch = new BaseChannel(getName(), packager);
            try {
                ch.connect(new Socket(cfg.get("host", "localhost"), cfg.getInt("port")));
                channel = ch;
                while (running()) {
                    ISOMsg m = ch.receive();
                    BlockingQueue<ISOMsg> q = pending.get(key(m));
                    if (q == null || !q.offer(m))
                        log.info(m);
                }
            } catch (IOException | ISOException e) {
                if (running())
                    log.warn(getName() + ": " + e);
            } finally {
                ch.disconnect();
            }
            if (running())
                ISOUtil.sleep(cfg.getLong("reconnect-delay", 5000L));
        }
    }

    /** @return the response, null when none came within timeout ms (or the link did not come up) */
    public ISOMsg request(ISOMsg m, long timeout) throws ISOException {
        long end = System.currentTimeMillis() + timeout;
        while (!isConnected() && System.currentTimeMillis() < end)
            ISOUtil.sleep(100L);
        String k = key(m);
        BlockingQueue<ISOMsg> q = new ArrayBlockingQueue<>(1);
        pending.put(k, q);
        try {
            if (!isConnected())
                return null;
            channel.send(m);
            return q.poll(Math.max(end - System.currentTimeMillis(), 0L), TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            throw new ISOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            pending.remove(k);
        }
    }

    private static String key(ISOMsg m) {
        return m.getString(11) + "." + m.getString(41);
    }
}
