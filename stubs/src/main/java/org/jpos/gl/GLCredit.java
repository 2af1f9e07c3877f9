// Stand-in for org.jpos.gl.GLCredit (miniGL), written from this project's callers.
package org.jpos.gl;

public class GLCredit extends GLEntry {
    public GLCredit() { super(true); }
}
