// Stand-in for org.jpos.gl.FinalAccount (miniGL), written from this project's callers.
package org.jpos.gl;

/** Leaf account: the only kind that receives entries. */
public class FinalAccount extends Account {
}
