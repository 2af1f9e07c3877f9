// Stand-in for org.jpos.transaction.ContextConstants (jPOS), written from this project's callers.
package org.jpos.transaction;

/** Well-known Context keys; the key is the constant's name. */
public enum ContextConstants {
    DESTINATION
}
