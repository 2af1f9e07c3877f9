// Stand-in for org.jpos.q2.iso.QServer (jPOS), written from this project's callers.
package org.jpos.q2.iso;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jpos.core.Configurable;
import org.jpos.iso.BaseChannel;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOPackager;
import org.jpos.iso.ISORequestListener;
import org.jpos.iso.packager.GenericPackager;
import org.jpos.q2.Q2;
import org.jpos.q2.QBeanSupport;
import org.jpos.util.LogSource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ISO server: listens on property {@code port}; every accepted connection is a BaseChannel named
 * {@code <bean name>/<remote address>} (XML messages, see BaseChannel/GenericPackager, definition
 * jar:packager/jcard.xml). Each message received goes, with
 * its channel as source, to the {@code <request-listener class="..">} children of the descriptor in
 * turn until one returns true; a listener's own {@code <property>} children are its configuration.
 */
public class QServer extends QBeanSupport implements Runnable {
    private final List<ISORequestListener> listeners = new ArrayList<>();
    private final Set<BaseChannel> channels = ConcurrentHashMap.newKeySet();
    private ISOPackager packager;
    private ServerSocket serverSocket;

    @Override
    protected void initService() throws Exception {
        // The packager definition and BaseChannel are fixed here. jPOS QServer builds its channel
        // and packager from the descriptor's channel element.
        packager = new GenericPackager("jar:packager/jcard.xml");
        for (Node n = getPersist().getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "request-listener".equals(n.getNodeName())) {
                Element e = (Element) n;
                Object l = Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
                if (l instanceof LogSource)
                    ((LogSource) l).setLogger(log.getLogger(), getName());
                if (l instanceof Configurable)
                    ((Configurable) l).setConfiguration(Q2.configuration(e));
                listeners.add((ISORequestListener) l);
            }
        }
    }

    @Override
    protected void startService() throws IOException {
        serverSocket = new ServerSocket(cfg.getInt("port"));
        new Thread(this, getName()).start();
    }

    @Override
    protected void stopService() throws IOException {
        serverSocket.close();
        channels.forEach(BaseChannel::disconnect);
    }

    public void run() {
        while (running()) {
            try {
                Socket s = serverSocket.accept();
                // Every accepted connection gets its own new thread, with no cap. jPOS QServer
                // serves sessions from a thread pool limited by maxSessions.
                BaseChannel ch = new BaseChannel(getName() + "/" + s.getInetAddress().getHostAddress() + ":" + s.getPort(), packager);
                ch.connect(s);
                channels.add(ch);
                new Thread(() -> serve(ch), ch.getName()).start();
            } catch (IOException e) {
                if (running())
                    log.warn(e);
            }
        }
    }

    private void serve(BaseChannel ch) {
        log.info("connect " + ch.getName());
        try {
            while (running()) {
                ISOMsg m = ch.receive();
                try {
                    for (ISORequestListener l : listeners)
                        if (l.process(ch, m))
                            break;
                } catch (RuntimeException e) {
                    log.warn(e);
                }
            }
        } catch (IOException | ISOException e) {
            log.info("disconnect " + ch.getName() + " (" + e + ")");
        } finally {
            ch.disconnect();
            channels.remove(ch);
        }
    }
}
