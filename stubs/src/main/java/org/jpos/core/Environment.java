// Stand-in for org.jpos.core.Environment (jPOS), written from this project's callers.
package org.jpos.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands ${NAME} and ${NAME:default} from system properties, then OS environment variables,
 * then cfg/default.properties (relative to the working directory).
 */
public class Environment {
    private static final Pattern EXPR = Pattern.compile("\\$\\{([^}:]+)(?::([^}]*))?}");
    private static Environment instance;
    private final Properties settings = new Properties();

    private Environment() {
        try (InputStream in = new FileInputStream("cfg/default.properties")) {
            settings.load(in);
        } catch (IOException ignored) {
            // no settings file: system properties and environment only
        }
    }

    public static synchronized Environment getEnvironment() {
        if (instance == null)
            instance = new Environment();
        return instance;
    }

    /** @return s with every ${...} expanded; null when an expression has neither a value nor a default */
    public String getProperty(String s) {
        if (s == null)
            return null;
        Matcher m = EXPR.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = lookup(m.group(1));
            if (v == null)
                v = m.group(2);
            if (v == null)
                return null;
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public String getProperty(String s, String def) {
        String v = getProperty(s);
        return v != null ? v : def;
    }

    private String lookup(String name) {
        String v = System.getProperty(name);
        if (v == null)
            v = System.getenv(name);
        return v != null ? v : settings.getProperty(name);
    }
}
