/*
 * Turns the two sides of a rule into a list of rule parts by pairing the i-th whitespace-separated
 * key with the i-th value and asking each scanner in turn to claim the pair. Before a parse, the
 * scanner list is copied under a lock, so one parse works on a single snapshot. The default
 * constructor installs four built-in scanners in a fixed order.
 */
package org.jpos.jcard.gatekeeper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jpos.jcard.gatekeeper.scanner.ContextRuleScanner;
import org.jpos.jcard.gatekeeper.scanner.GatekeeperComparatorScanner;
import org.jpos.jcard.gatekeeper.scanner.ISOMsgRuleScanner;
import org.jpos.jcard.gatekeeper.scanner.PDCRuleScanner;
import org.jpos.jcard.gatekeeper.scanner.TransactionTypeRuleScanner;

public class GatekeeperRuleParser {
    private final List<GatekeeperComparatorScanner> scanners;
    private final Object scannersLock = new Object();

    public GatekeeperRuleParser(List<GatekeeperComparatorScanner> scanners) {
        this.scanners = scanners;
    }

    /**
     * Order matters: the first scanner whose match returns non-null claims the token, so the
     * transaction-type scanner is consulted before the ISO message, context and PDC scanners.
     */
    public GatekeeperRuleParser() {
        final List<GatekeeperComparatorScanner> scanners = new ArrayList<>();
        scanners.add(new TransactionTypeRuleScanner());
        scanners.add(new ISOMsgRuleScanner());
        scanners.add(new ContextRuleScanner());
        scanners.add(new PDCRuleScanner());
        this.scanners = scanners;
    }

    public List<GatekeeperComparatorScanner> getScanners() {
        synchronized (scannersLock) {
            return new ArrayList<>(scanners);
        }
    }

    public List<GatekeeperRulePart> parse(String identifier, String expression, String expectedValue) {
        // Splitting on runs of whitespace makes "TRANSACTION_TYPE PDC" give two keys and
        // "purchasecontactless contactless" give two values, so key 0 pairs with value 0 and key 1
        // with value 1.
        String[] tokenKeys = expression.split("\\s+");
        String[] valTokens = expectedValue.split("\\s+");

        // A count mismatch cannot be paired, so the whole rule is rejected instead of silently
        // ignoring the extra tokens.
        if (tokenKeys.length != valTokens.length) {
            throw new IllegalStateException(String.format(
                    "Different number of tokens and values during initializing evaluation of \"%s\". Tokens.length = %d (%s), valTokens.length = %d (%s)",
                    identifier, tokenKeys.length, Arrays.toString(tokenKeys), valTokens.length, Arrays.toString(valTokens))
            );
        }

        // To ensure multithreaded evaluations
        final List<GatekeeperComparatorScanner> currentScanners = getScanners();

        List<GatekeeperRulePart> comparators = new ArrayList<>();

        for (int i = 0; i < tokenKeys.length; i++) {
            GatekeeperRulePart sc = null;

            // RuleParams takes the value first and the key second, so the key becomes the
            // description used in describe output.
            final GatekeeperRulePart.RuleParams params = new GatekeeperRulePart.RuleParams(valTokens[i], tokenKeys[i]);

            for (GatekeeperComparatorScanner s : currentScanners) {
                sc = s.match(params);

                if (sc != null) {
                    comparators.add(sc);
                    break;
                }
            }

            // sc stays null only when no scanner claimed the token, which aborts the whole rule
            // rather than dropping that part.
            if (sc == null) {
                throw new IllegalStateException(
                        "Error during parsing of \"" + identifier + "\". Could not identify token " + tokenKeys[i]
                );
            }
        }

        return comparators;
    }
}
