// Stand-in for org.jpos.transaction.GroupSelector (jPOS), written from this project's callers.
package org.jpos.transaction;

import java.io.Serializable;

public interface GroupSelector extends TransactionParticipant {
    /** @return space-separated names of the groups to run next */
    String select(long id, Serializable context);
}
