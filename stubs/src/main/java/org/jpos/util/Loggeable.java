// Stand-in for org.jpos.util.Loggeable (jPOS), written from this project's callers.
package org.jpos.util;

import java.io.PrintStream;

public interface Loggeable {
    void dump(PrintStream p, String indent);
}
