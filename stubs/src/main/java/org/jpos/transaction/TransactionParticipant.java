// Stand-in for org.jpos.transaction.TransactionParticipant (jPOS), written from this project's callers.
package org.jpos.transaction;

import java.io.Serializable;

/** prepare returns PREPARED or ABORTED, optionally OR-ed with NO_JOIN (no commit/abort call) and READONLY. */
public interface TransactionParticipant {
    int ABORTED = 0;
    int PREPARED = 1;
    int NO_JOIN = 0x40;
    int READONLY = 0x80;

    int prepare(long id, Serializable context);
    default void commit(long id, Serializable context) { }
    default void abort(long id, Serializable context) { }
}
