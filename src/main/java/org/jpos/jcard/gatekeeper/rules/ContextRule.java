/*
 * Rule part that holds when the context string stored under a fixed key equals the expected value
 * exactly.
 */
package org.jpos.jcard.gatekeeper.rules;

import org.jpos.jcard.gatekeeper.GatekeeperRulePart;
import org.jpos.transaction.Context;

public class ContextRule implements GatekeeperRulePart {
    private final RuleParams params;
    private final String key;

    public ContextRule(RuleParams params, String key) {
        this.params = params;
        this.key = key;
    }

    @Override
    public boolean check(Context ctx) {
        String value = ctx.getString(key);
        // Calling equals on the expected value means a null from the context yields false rather
        // than an exception.
        return params.getExpectedValue().equals(value);
    }

    @Override
    public RuleParams getParams() {
        return params;
    }
}
