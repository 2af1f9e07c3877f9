package org.jpos.jcard.gatekeeper;

import org.jpos.ee.BLException;
import org.jpos.transaction.Context;

/**
 * An object represented by the left side of an {@link org.jpos.jcard.gatekeeper.GatekeeperRule}
 */
public interface GatekeeperRulePart {
    /**
     * Checks the condition specified by this {@link GatekeeperRulePart}
     * @param ctx the {@link Context}
     * @return true if the {@link Context} satisfies the condition, false otherwise
     */
    boolean check(Context ctx) throws CheckException;

    RuleParams getParams();

    /**
     * Simple generic parameters for a {@link GatekeeperRulePart}
     */
    class RuleParams {
        private final String expectedValue;
        private final String description;

        public RuleParams(String expectedValue, String description) {
            this.expectedValue = expectedValue;
            this.description = description;
        }

        /**
         * The value expected by the condition, taken from the right side of the rule
         * @return the expected value
         */
        public String getExpectedValue() {
            return expectedValue;
        }

        /**
         * Describes what is checked, taken from the left side of the rule
         * @return the description
         */
        public String getDescription() {
            return description;
        }
    }

    class CheckException extends BLException {
        public CheckException() {}
        public CheckException(String s) {
            super(s);
        }
    }
}
