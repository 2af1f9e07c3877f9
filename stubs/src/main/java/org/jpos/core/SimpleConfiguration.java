// Stand-in for org.jpos.core.SimpleConfiguration (jPOS), written from this project's callers.
package org.jpos.core;

import java.util.Properties;

/** Properties-backed; a value is a String or, for repeated names, a String[]. */
public class SimpleConfiguration implements Configuration {
    private final Properties props;

    public SimpleConfiguration() { this(new Properties()); }
    public SimpleConfiguration(Properties props) { this.props = props; }

    public void put(String name, Object value) { props.put(name, value); }

    public String get(String name) { return get(name, ""); }

    public String get(String name, String def) {
        Object v = props.get(name);
        if (v instanceof String[])
            return ((String[]) v).length > 0 ? ((String[]) v)[0] : def;
        // The stored string is returned as is, whereas jPOS resolves ${...} references in it
        // through Environment; this stub does not.
        return v != null ? (String) v : def;
    }

    public String[] getAll(String name) {
        Object v = props.get(name);
        if (v instanceof String[])
            return (String[]) v;
        return v != null ? new String[] { (String) v } : new String[0];
    }

    public boolean getBoolean(String name) { return getBoolean(name, false); }

    public boolean getBoolean(String name, boolean def) {
        String v = get(name, null);
        return v == null || v.isBlank() ? def : v.trim().equalsIgnoreCase("true") || v.trim().equalsIgnoreCase("yes");
    }

    public int getInt(String name) { return getInt(name, 0); }

    public int getInt(String name, int def) {
        String v = get(name, null);
        return v == null || v.isBlank() ? def : Integer.parseInt(v.trim());
    }

    public long getLong(String name) { return getLong(name, 0L); }

    public long getLong(String name, long def) {
        String v = get(name, null);
        return v == null || v.isBlank() ? def : Long.parseLong(v.trim());
    }
}
