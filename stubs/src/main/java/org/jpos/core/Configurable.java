// Stand-in for org.jpos.core.Configurable (jPOS), written from this project's callers.
package org.jpos.core;

public interface Configurable {
    void setConfiguration(Configuration cfg) throws ConfigurationException;
}
