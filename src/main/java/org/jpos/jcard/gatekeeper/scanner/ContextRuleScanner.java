package org.jpos.jcard.gatekeeper.scanner;

import org.jpos.jcard.gatekeeper.GatekeeperRulePart;
import org.jpos.jcard.gatekeeper.rules.ContextRule;

/**
 * A context entry by its key: {@code SS = TRUSTED}. {@code PDC} is left to the {@link PDCRuleScanner}
 */
public class ContextRuleScanner implements GatekeeperComparatorScanner {
    @Override
    public GatekeeperRulePart match(GatekeeperRulePart.RuleParams params) {
        return PDCRuleScanner.TOKEN.equalsIgnoreCase(params.getDescription())
            ? null : new ContextRule(params, params.getDescription());
    }
}
