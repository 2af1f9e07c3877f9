// Stand-in for org.jpos.gl.GLException (miniGL), written from this project's callers.
package org.jpos.gl;

public class GLException extends Exception {
    public GLException(String message) {
        super(message);
    }
}
