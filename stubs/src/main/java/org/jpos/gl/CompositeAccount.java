// Stand-in for org.jpos.gl.CompositeAccount (miniGL), written from this project's callers.
package org.jpos.gl;

/**
 * In miniGL a CompositeAccount holds its sub-accounts; this stub keeps none.
 */
public class CompositeAccount extends Account {
}
