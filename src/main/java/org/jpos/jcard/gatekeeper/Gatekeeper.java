/*
 * Transaction participant that stops a transaction when any cached gatekeeper rule holds for its
 * context, and otherwise lets it through without joining later phases.
 */
package org.jpos.jcard.gatekeeper;

import org.jpos.ee.BLException;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;
import org.jpos.util.NameRegistrar;

public class Gatekeeper extends TxnSupport {
    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        final GatekeeperRulesProvider provider = (GatekeeperRulesProvider) NameRegistrar.get(
                cfg.get("gatekeeper-provider", "gatekeeper-provider")
        );

        for (GatekeeperRule rule : provider.getRules()) {
            final boolean failing = rule.check(ctx);

            // A true check means the rule's condition holds, so the first matching rule ends the
            // loop, later rules are never evaluated, and its IRC becomes the BLException code.
            if (failing) {
                final String msg = String.format("The rule %s failed. This condition is true: %s", rule.getName(), rule.describe());
                ctx.log(msg);
                throw new BLException(rule.getIrc(), msg);
            }
        }

        return PREPARED|NO_JOIN|READONLY;
    }
}
