// Stand-in for org.jpos.q2.Q2 (jPOS container), written from this project's callers.
package org.jpos.q2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jpos.core.Environment;
import org.jpos.core.SimpleConfiguration;
import org.jpos.util.Log;
import org.jpos.util.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Deploys deploy/*.xml in file-name order. A descriptor's root element has attribute class (a QBeanSupport)
 * and optionally name (default: the element name); its &lt;property name=".." value=".."/&gt; children
 * (values expanded by Environment) are the configuration, the whole element goes to setPersist.
 * Each bean is configured, initialized and started in turn; at shutdown all are stopped, then destroyed,
 * in reverse order.
 * Usage: Q2 (runs until killed) or Q2 --cli COMMAND args (runs org.jpos.q2.cli.COMMAND, exits 0/1).
 */
public class Q2 {
    private final File deployDir;
    private final List<QBeanSupport> beans = new ArrayList<>();
    private final Log log = new Log(Logger.getLogger("Q2"), "Q2");
    private volatile boolean running;

    public Q2(String deployDir) { this.deployDir = new File(deployDir); }

    public boolean running() { return running; }

    public static void main(String[] args) throws Exception {
        Q2 q2 = new Q2("deploy");
        if (args.length > 0 && "--cli".equals(args[0]))
            System.exit(q2.cli(Arrays.copyOfRange(args, 1, args.length)));
        Runtime.getRuntime().addShutdownHook(new Thread(q2::shutdown));
        q2.deploy();
        new CountDownLatch(1).await();
    }

    public void deploy() {
        running = true;
        File[] files = deployDir.listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null)
            files = new File[0];
        Arrays.sort(files);
        for (File f : files) {
            try {
                deploy(f);
            } catch (Exception e) {
                log.error("cannot deploy " + f, e);
            }
        }
    }

    private void deploy(File f) throws Exception {
        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
        QBeanSupport bean = (QBeanSupport) Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance();
        bean.setServer(this);
        bean.setName(e.hasAttribute("name") ? e.getAttribute("name") : e.getTagName());
        bean.setPersist(e);
        bean.setConfiguration(configuration(e));
        synchronized (beans) {
            beans.add(bean);
        }
        log.info("deploy " + f.getName() + " (" + bean.getName() + ")");
        bean.init();
        bean.start();
    }

    public void shutdown() {
        List<QBeanSupport> l;
        synchronized (beans) {
            if (!running)
                return;
            running = false;
            l = new ArrayList<>(beans);
        }
        Collections.reverse(l);
        l.forEach(QBeanSupport::stop);
        l.forEach(QBeanSupport::destroy);
        log.info("shutdown");
    }

    /** args[0] is the command name; returns the exit status */
    int cli(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: q2 --cli COMMAND [args]");
            return 1;
        }
        deploy();
        try {
            CLICommand cmd = (CLICommand) Class.forName("org.jpos.q2.cli." + args[0]).getDeclaredConstructor().newInstance();
            cmd.exec(new CLIContext(), args);
            return 0;
        } catch (Throwable t) {
            t.printStackTrace();
            return 1;
        } finally {
            shutdown();
        }
    }

    /**
     * @return the &lt;property name value&gt; children of e; a repeated name gives several values (getAll),
     * a value whose ${...} cannot be resolved is left out
     */
    public static SimpleConfiguration configuration(Element e) {
        Map<String, List<String>> props = new LinkedHashMap<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "property".equals(n.getNodeName())) {
                Element p = (Element) n;
                String v = Environment.getEnvironment().getProperty(p.getAttribute("value"));
                if (v != null)
                    props.computeIfAbsent(p.getAttribute("name"), k -> new ArrayList<>()).add(v);
            }
        }
        SimpleConfiguration cfg = new SimpleConfiguration();
        props.forEach((k, v) -> cfg.put(k, v.size() == 1 ? v.get(0) : v.toArray(new String[0])));
        return cfg;
    }
}
