package org.jpos.jcard.gatekeeper;

import java.util.List;

import org.jpos.transaction.Context;

public class GatekeeperRule {
    private final List<GatekeeperRulePart> parts;
    private final String name;
    private final String irc;

    /**
     * Represents a rule that can be parsed from a sysconfig.
     * <p>
     * Each line has the following format: {@code left side = right side = response code}
     *
     * <p>
     * The left side is parsed by {@link GatekeeperComparatorScanner}, and is a condition. If it
     * is fulfilled, then the response code (ex. {@code 1201}) is returned.
     *
     * <p>
     * The number of parts that compose the left side, separated by space, MUST match the number of parts that compose
     * the right side, separated by space.
     * For instance: {@code TRANSACTION_TYPE PDC = purchasecontactless contactless = 1234}
     * Here, the left side has two parts: {@code TRANSACTION_TYPE PDC}, and the right side also has two parts:
     * {@code purchasecontactless contactless}. If all the {@link GatekeeperComparatorScanner} are OK, then this rule
     * will be true.
     *
     * <p>
     * For this reason, it's important to support a scanner for each part of the rule.
     * For instance, given the rule above, a scanner must support {@code TRANSACTION_TYPE} and {@code PDC}.
     *
     * <p>
     * The responsibility of each scanner is simply to validate the part of text belonging to each of them.
     *
     * <p>
     * We provide some <i>built-in</i> scanners (that's a scanner that we provide and we deem particularly useful),
     * such as:
     *
     * <ul>
     *     <li>{@code TRANSACTION_TYPE} that indicates that the filters describes the type of transaction. This scanner
     *     also provides more specific filters, such as {@code atm}, {@code atmextraction}, etc.
     *     </li>
     *     <li>{@code PDC} that indicates that the filter describes the POS Data Code contained in the transaction</li>
     * </ul>
     *
     * @param name the rule name
     * @param parts all the rule parts
     * @param irc the IRC connected to this rule (ex. 1201)
     */
    public GatekeeperRule(String name, List<GatekeeperRulePart> parts, String irc) {
        this.parts = parts;
        this.name = name;
        this.irc = irc;
    }

    /**
     * Every part is evaluated, even after one has returned false. A CheckException from a later
     * part therefore still propagates when the rule could not match.
     */
    public boolean check(Context ctx) throws GatekeeperRulePart.CheckException {
        /*
        To return true, each GatekeeperRulePart that makes this rule must return true.
        E.g.:

        MTI = 1200 = 9200
        source = mobile = 9200

        only if MTI is 1200 the first part will pass. Only if the request method is mobile, the second part will pass.
        both MUST return true for the entire rule to be true.

        Currently, we only support AND connectors.

        Therefore, this algorithm counts how many parts it has and decrements by 1 each time a part returns true.
        In the end, if the counter is ZERO then it means that EVERY part was true for the entire rule to be true
         */
        long counter = parts.size();

        for (GatekeeperRulePart part : parts) {
            if (part.check(ctx)) {
                counter--;
            }
        }

        // An empty parts list leaves the counter at 0, so such a rule always matches.
        return counter == 0;
    }

    /**
     * Builds "keys = values" in part order, e.g. parts TRANSACTION_TYPE/purchasecontactless and
     * PDC/contactless give "TRANSACTION_TYPE PDC = purchasecontactless contactless".
     */
    public String describe() {
        final StringBuilder expected = new StringBuilder();
        final StringBuilder descriptions = new StringBuilder();

        for (GatekeeperRulePart part : parts) {
            expected.append(" ").append(part.getParams().getExpectedValue());
            descriptions.append(" ").append(part.getParams().getDescription());
        }

        return descriptions.toString().trim()+" = "+expected.toString().trim();
    }

    public List<GatekeeperRulePart> getParts() {
        return parts;
    }

    public String getName() {
        return name;
    }

    public String getIrc() {
        return irc;
    }
}
