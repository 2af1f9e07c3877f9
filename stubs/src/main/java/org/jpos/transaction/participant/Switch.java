// Stand-in for the Switch group selector (jPOS), written from this project's callers.
package org.jpos.transaction.participant;

import java.io.Serializable;

import org.jpos.transaction.Context;
import org.jpos.transaction.GroupSelector;
import org.jpos.transaction.TxnSupport;

/**
 * Selects the groups named by the property whose name is ctx TXNNAME, else its shorter
 * prefixes (100.00.0000, 100.00, 100), else the property "unknown".
 */
public class Switch extends TxnSupport implements GroupSelector {
    public int prepare(long id, Serializable context) {
        return PREPARED | READONLY | NO_JOIN;
    }

    public String select(long id, Serializable context) {
        String name = ((Context) context).getString("TXNNAME");
        while (name != null) {
            String groups = cfg.get(name, null);
            if (groups != null)
                return groups;
            // jPOS's Switch tries only the full name, then "unknown".
            int i = name.lastIndexOf('.');
            name = i > 0 ? name.substring(0, i) : null;
        }
        return cfg.get("unknown", "");
    }
}
