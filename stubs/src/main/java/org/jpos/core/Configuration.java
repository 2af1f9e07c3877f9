// Stand-in for org.jpos.core.Configuration (jPOS), written from this project's callers.
package org.jpos.core;

/**
 * This stub has fewer methods than the jPOS interface, which also has put and getDouble.
 */
public interface Configuration {
    /** @return the value, "" when absent */
    String get(String name);
    String get(String name, String def);
    String[] getAll(String name);
    boolean getBoolean(String name);
    boolean getBoolean(String name, boolean def);
    int getInt(String name);
    int getInt(String name, int def);
    long getLong(String name);
    long getLong(String name, long def);
}
