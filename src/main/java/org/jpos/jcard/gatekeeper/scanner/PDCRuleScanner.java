/*
 * Claims only the PDC token, in any case, and turns its expected value into an upper-case flag
 * name for a PDCRule.
 */
package org.jpos.jcard.gatekeeper.scanner;

import java.util.Locale;

import org.jpos.jcard.gatekeeper.GatekeeperRulePart;
import org.jpos.jcard.gatekeeper.rules.PDCRule;

/**
 * A POS data code flag: {@code PDC = contactless}, {@code PDC = ReadingMethod.CONTACTLESS}
 */
public class PDCRuleScanner implements GatekeeperComparatorScanner {
    /**
     * Package-private so that ContextRuleScanner can decline the same token.
     */
    static final String TOKEN = "PDC";

    @Override
    public GatekeeperRulePart match(GatekeeperRulePart.RuleParams params) {
        if (!TOKEN.equalsIgnoreCase(params.getDescription()))
            return null;
        String value = params.getExpectedValue();
        // Keeps the text after the first dot: "ReadingMethod.CONTACTLESS" and "contactless" both
        // give "CONTACTLESS". The ROOT locale keeps the case mapping independent of the JVM
        // locale.
        String flag = value.substring(value.indexOf('.') + 1).toUpperCase(Locale.ROOT);
        return new PDCRule(new GatekeeperRulePart.RuleParams(flag, params.getDescription()));
    }
}
