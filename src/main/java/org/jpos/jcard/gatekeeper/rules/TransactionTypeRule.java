/*
 * Rule part that tests whether the request is one named transaction type, lowercased at
 * construction. It delegates to a channel helper that receives the request, its field 22 POS data
 * code or its field 3 processing code.
 */
package org.jpos.jcard.gatekeeper.rules;

import java.util.Locale;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.PosDataCode;
import org.jpos.jcard.gatekeeper.GatekeeperRulePart;
import org.jpos.jcard.helper.TransactionChannelHelper;
import org.jpos.transaction.Context;

public class TransactionTypeRule implements GatekeeperRulePart {
    private final RuleParams params;
    private final String toMatch;

    public TransactionTypeRule(RuleParams params, String toMatch) {
        this.params = params;
        // Lowercasing with the root locale makes "ATM" and "atm" reach the same case label
        // regardless of the JVM's default locale.
        this.toMatch = toMatch.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean check(Context ctx) throws CheckException {
        // request is (or must always be...) within the context
        final ISOMsg msg = (ISOMsg) ctx.get("REQUEST");
        // Field 22 is decoded before the switch, so this happens for every type, including
        // recurrent and mtt, which do not use it.
        final PosDataCode pdc = PosDataCode.valueOf(msg.getBytes(22));

        switch (toMatch) {
            case "recurrent":
                return TransactionChannelHelper.isRecurrent(msg);
            case "mtt":
                return TransactionChannelHelper.isMTT(msg);
            case "atm":
                return TransactionChannelHelper.isATMOperation(pdc);
            case "atmextraction":
                return TransactionChannelHelper.isATMExtraction(pdc, msg.getString(3));
            case "oct":
                return TransactionChannelHelper.isOCT(msg.getString(3));
            case "purchasechip":
                return TransactionChannelHelper.isPurchaseChip(pdc, msg.getString(3));
            case "purchasemagnetic":
                return TransactionChannelHelper.isPurchaseMagnetic(pdc, msg.getString(3));
            case "ecommerce":
                return TransactionChannelHelper.isECommerce(pdc);
            case "purchasecontactless":
                return TransactionChannelHelper.isPurchaseContactless(pdc, msg.getString(3));
        }

        // An unrecognised type name is caught only when the rule is checked, not when it is
        // parsed, and it surfaces as a CheckException.
        throw new CheckException("malformed rule, expected not valid: " + getParams().getExpectedValue());
    }

    @Override
    public RuleParams getParams() {
        return params;
    }
}
