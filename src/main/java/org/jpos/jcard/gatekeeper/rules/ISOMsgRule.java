/*
 * Rule part that walks a dot-separated field path into the REQUEST message from the context and
 * compares the value found there, as text, with the expected value. Intermediate tokens descend
 * into nested messages, and an amount field may be followed by currency, amount or scale to pick
 * one of its components.
 */
package org.jpos.jcard.gatekeeper.rules;

import java.util.StringTokenizer;

import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.gatekeeper.GatekeeperRulePart;
import org.jpos.transaction.Context;

public class ISOMsgRule implements GatekeeperRulePart {

    private final RuleParams params;
    private final String fieldPath;

    public ISOMsgRule(RuleParams params, String fieldPath) {
        this.params = params;
        this.fieldPath = fieldPath;
    }

    @Override
    public boolean check(Context ctx) throws CheckException {
        final ISOMsg msg = (ISOMsg) ctx.get("REQUEST");

        StringTokenizer st = new StringTokenizer(fieldPath, ".");
        ISOMsg m = msg;
        Object obj = null;

        while (st.hasMoreTokens()) {
            int fldno = Integer.parseInt(st.nextToken());
            obj = m.getComponent(fldno);

            // A missing field at any level ends the walk with null, which makes the check false
            // rather than an error.
            if (obj == null) {
                break;
            }

            if (st.hasMoreTokens()) {
                if (obj instanceof ISOMsg) {
                    m = (ISOMsg) obj;
                    continue;
                } else if (obj instanceof ISOAmount) {
                    // For a path such as "4.currency", the next token is consumed here, so the
                    // loop ends holding the currency code as a string.
                    ISOAmount amount = (ISOAmount) obj;
                    String nextToken = st.nextToken();
                    if ("currency".equalsIgnoreCase(nextToken)) {
                        obj = amount.getCurrencyCode() + "";
                        continue;
                    } else if ("amount".equalsIgnoreCase(nextToken)) {
                        obj = amount.getAmount().toPlainString();
                        continue;
                    } else if ("scale".equalsIgnoreCase(nextToken)) {
                        obj = amount.getAmount().scale();
                        continue;
                    } else {
                        throw new CheckException("Invalid path '" + fieldPath + "'");
                    }
                }
                // Any other component with tokens still left cannot be followed further, so it is
                // reported as a CheckException.
                throw new CheckException("Invalid path '" + fieldPath + "'");
            } else {
                // On the last token the field value is read instead of its component, so the
                // comparison is made against that value.
                obj = m.getValue(fldno);
            }
        }

        if (obj == null) {
            return false;
        }

        final String foundValue = obj.toString();
        return params.getExpectedValue().equals(foundValue);
    }

    @Override
    public RuleParams getParams() {
        return params;
    }

    public String getField() {
        return fieldPath;
    }
}
