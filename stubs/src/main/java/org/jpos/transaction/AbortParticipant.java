// Stand-in for org.jpos.transaction.AbortParticipant (jPOS), written from this project's callers.
package org.jpos.transaction;

import java.io.Serializable;

/** Also called (prepareForAbort) when an earlier participant has aborted the transaction. */
public interface AbortParticipant extends TransactionParticipant {
    int prepareForAbort(long id, Serializable context);
}
