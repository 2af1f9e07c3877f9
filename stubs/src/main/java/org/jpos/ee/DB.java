// Stand-in for org.jpos.ee.DB (jPOS-EE), written from this project's callers.
package org.jpos.ee;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * A Hibernate session over the one SessionFactory built from {@code cfg/db.properties}
 * (with {@code ${name}} taken from system properties, else from the file), every
 * {@code org/jpos/**.hbm.xml} on the classpath and the annotated entities listed below.
 */
public class DB {
    private static final String[] ANNOTATED = {
        "org.jpos.ee.ApiCallLog", "org.jpos.ee.CardHolderAddress",
        "org.jpos.ee.CardStateTransition", "org.jpos.ee.FastTransaction"
    };
    /** The ledger view mapped by FastTransaction (one row per entry); replaces the table hbm2ddl makes for it. */
    private static final String FAST_TRANSACC_VIEW = "DO $$ BEGIN"
        + " IF EXISTS (SELECT 1 FROM pg_tables WHERE schemaname = current_schema() AND tablename = 'fast_transacc')"
        + " THEN DROP TABLE fast_transacc; END IF;"
        + " CREATE OR REPLACE VIEW fast_transacc AS SELECT t.id, e.account, CAST(e.layer AS bigint) AS layers,"
        + " e.detail AS entry_details, e.tags, e.amount, t.timestamp"
        + " FROM transentry e JOIN gltransaction t ON t.id = e.transaction; END $$";
    private static SessionFactory sessionFactory;
    private Session session;

    @FunctionalInterface
    public interface Fn<T> {
        T apply(DB db) throws Exception;
    }

    public Session open() {
        session = getSessionFactory().openSession();
        return session;
    }

    /** Closes the session, rolling back a transaction left uncommitted. */
    public void close() {
        if (session != null) {
            if (session.getTransaction().isActive())
                session.getTransaction().rollback();
            session.close();
            session = null;
        }
    }

    public Session session() {
        return session;
    }

    public Transaction beginTransaction() {
        return session.beginTransaction();
    }

    public void commit() {
        session.getTransaction().commit();
    }

    public void save(Object obj) {
        session.save(obj);
    }

    public void saveOrUpdate(Object obj) {
        session.saveOrUpdate(obj);
    }

    public static <T> T exec(Fn<T> fn) throws Exception {
        DB db = new DB();
        try {
            db.open();
            return fn.apply(db);
        } finally {
            db.close();
        }
    }

    public static <T> T execWithTransaction(Fn<T> fn) throws Exception {
        DB db = new DB();
        try {
            db.open();
            db.beginTransaction();
            T result = fn.apply(db);
            db.commit();
            return result;
        } finally {
            db.close();
        }
    }

    private static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            try {
                Configuration cfg = new Configuration();
                cfg.addProperties(properties());
                for (String r : mappings())
                    cfg.addResource(r);
                for (String c : ANNOTATED)
                    cfg.addAnnotatedClass(Class.forName(c));
                SessionFactory sf = cfg.buildSessionFactory();
                // Unlike jPOS-EE, building the factory here also runs FAST_TRANSACC_VIEW in a
                // separate session and commits it before the factory is stored, so the first use
                // of DB in each JVM changes the schema; if that fails, sessionFactory stays null
                // and the next call tries again.
                try (Session s = sf.openSession()) {
                    s.doWork(c -> {
                        try (Statement st = c.createStatement()) {
                            st.execute(FAST_TRANSACC_VIEW);
                        }
                        c.commit();
                    });
                }
                sessionFactory = sf;
            } catch (Exception e) {
                throw new IllegalStateException("Can't build the Hibernate SessionFactory", e);
            }
        }
        return sessionFactory;
    }

    private static Properties properties() throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("cfg/db.properties")) {
            p.load(in);
        }
        Pattern var = Pattern.compile("\\$\\{([^}]+)}");
        for (String k : p.stringPropertyNames()) {
            Matcher m = var.matcher(p.getProperty(k));
            StringBuilder sb = new StringBuilder();
            while (m.find())
                m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), p.getProperty(m.group(1), ""))));
            p.setProperty(k, m.appendTail(sb).toString());
        }
        return p;
    }

    /** Names of every *.hbm.xml resource under org/jpos/, in class-path directories and jars. */
    private static Set<String> mappings() throws Exception {
        // jPOS-EE takes its mapping list from module descriptors; this stub instead takes every
        // .hbm.xml found under org/jpos/, so a mapping file is loaded just by being on the class
        // path.
        Set<String> names = new TreeSet<>();
        Enumeration<URL> roots = DB.class.getClassLoader().getResources("org/jpos/");
        while (roots.hasMoreElements()) {
            URL url = roots.nextElement();
            if (url.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                jar.stream().map(e -> e.getName())
                  .filter(n -> n.startsWith("org/jpos/") && n.endsWith(".hbm.xml")).forEach(names::add);
            } else {
                Path dir = Paths.get(url.toURI());
                Path base = dir.getParent().getParent();
                try (Stream<Path> s = Files.walk(dir)) {
                    s.filter(f -> f.toString().endsWith(".hbm.xml"))
                      .forEach(f -> names.add(base.relativize(f).toString().replace('\\', '/')));
                }
            }
        }
        return names;
    }
}
