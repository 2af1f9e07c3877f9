// Stand-in for org.jpos.util.LogSource (jPOS), written from this project's callers.
package org.jpos.util;

public interface LogSource {
    void setLogger(Logger logger, String realm);
}
