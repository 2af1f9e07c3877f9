// Stand-in for org.jpos.core.ConfigurationException (jPOS), written from this project's callers.
package org.jpos.core;

import org.jpos.iso.ISOException;

/** Subclass of ISOException: Dispatcher calls Configurable.setConfiguration inside a try that only catches ISOException. */
public class ConfigurationException extends ISOException {
    public ConfigurationException(String s) { super(s); }
    public ConfigurationException(Throwable t) { super(t); }
    public ConfigurationException(String s, Throwable t) { super(s, t); }
}
