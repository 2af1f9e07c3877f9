// Stand-in for org.jpos.gl.GLDebit (miniGL), written from this project's callers.
package org.jpos.gl;

public class GLDebit extends GLEntry {
    public GLDebit() { super(false); }
}
