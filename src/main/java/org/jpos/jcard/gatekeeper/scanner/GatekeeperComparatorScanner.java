package org.jpos.jcard.gatekeeper.scanner;

import org.jpos.jcard.gatekeeper.GatekeeperRulePart;

/**
 * Turns one token of the left side of a rule (with its expected value) into a {@link GatekeeperRulePart}
 */
public interface GatekeeperComparatorScanner {
    /**
     * @return the rule part, or null if this scanner does not handle the token
     */
    GatekeeperRulePart match(GatekeeperRulePart.RuleParams params);
}
