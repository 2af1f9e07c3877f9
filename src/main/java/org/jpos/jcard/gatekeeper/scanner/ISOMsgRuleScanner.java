/*
 * Turns a rule token that names a request field into an ISOMsgRule. For any other token it returns
 * null, so other scanners can try it.
 */
package org.jpos.jcard.gatekeeper.scanner;

import java.util.regex.Pattern;

import org.jpos.jcard.gatekeeper.GatekeeperRulePart;
import org.jpos.jcard.gatekeeper.rules.ISOMsgRule;

/**
 * A field of the request: {@code MTI = 2100}, {@code 3 = 010000}, {@code 4.currency = 840}
 */
public class ISOMsgRuleScanner implements GatekeeperComparatorScanner {
    /**
     * The whole token must match, ignoring case: "4", "127.2.1" and "4.Amount" pass, while "4."
     * and "4.rate" do not.
     */
    private static final Pattern FIELD_PATH = Pattern.compile("\\d+(\\.\\d+)*(\\.(currency|amount|scale))?",
        Pattern.CASE_INSENSITIVE);

    @Override
    public GatekeeperRulePart match(GatekeeperRulePart.RuleParams params) {
        String token = params.getDescription();
        if ("MTI".equalsIgnoreCase(token))
            return new ISOMsgRule(params, "0");
        return FIELD_PATH.matcher(token).matches() ? new ISOMsgRule(params, token) : null;
    }
}
