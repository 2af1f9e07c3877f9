// Stand-in for org.jpos.q2.CLIContext (jPOS), written from this project's callers.
package org.jpos.q2;

public class CLIContext {
    public void println(String s) { System.out.println(s); }
}
