/*
 * Maps a TRANSACTION_TYPE token, in any case, to a TransactionTypeRule holding the expected value
 * unchanged; every other token gives null.
 */
package org.jpos.jcard.gatekeeper.scanner;

import org.jpos.jcard.gatekeeper.GatekeeperRulePart;
import org.jpos.jcard.gatekeeper.rules.TransactionTypeRule;

/**
 * {@code TRANSACTION_TYPE = atm}
 */
public class TransactionTypeRuleScanner implements GatekeeperComparatorScanner {
    @Override
    public GatekeeperRulePart match(GatekeeperRulePart.RuleParams params) {
        return "TRANSACTION_TYPE".equalsIgnoreCase(params.getDescription())
            ? new TransactionTypeRule(params, params.getExpectedValue()) : null;
    }
}
