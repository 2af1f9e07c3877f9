/*
 * Rule part that checks whether the request's POS data code carries one flag, chosen once at
 * construction from the expected value. The flag is looked up by enum name in four PosDataCode
 * flag enums in a fixed order, so construction throws for a name none of them holds. At check time
 * it uses the POS_DATA_CODE context entry, or decodes field 22 of the request when that entry is
 * absent.
 */
package org.jpos.jcard.gatekeeper.rules;

import java.util.Optional;

import org.jpos.iso.ISOMsg;
import org.jpos.iso.PosDataCode;
import org.jpos.iso.PosFlags;
import org.jpos.jcard.gatekeeper.GatekeeperRulePart;
import org.jpos.transaction.Context;

public class PDCRule implements GatekeeperRulePart {
    private final RuleParams params;
    private final PosFlags.Flag flag;

    public PDCRule(RuleParams params) {
        this.params = params;
        this.flag = parseFlag(params.getExpectedValue().trim());
    }

    private PosFlags.Flag parseFlag(String pdcVal) {
        final String toCompare;

        // Text up to and including the first dot is dropped, so "X.NAME" and "NAME" resolve alike;
        // the prefix itself is never checked.
        if (pdcVal.indexOf('.') >= 0) {
            toCompare = pdcVal.substring(pdcVal.indexOf('.') + 1);
        } else {
            toCompare = pdcVal;
        }

        // If the same name exists in more than one enum, the earliest enum in this chain wins.
        return getByFlag(PosDataCode.POSEnvironment.class, toCompare)
                .or(() -> getByFlag(PosDataCode.ReadingMethod.class, toCompare))
                .or(() -> getByFlag(PosDataCode.SecurityCharacteristic.class, toCompare))
                .or(() -> getByFlag(PosDataCode.VerificationMethod.class, toCompare))
                .orElseThrow(() -> new IllegalArgumentException("Can't get flag for val: " + toCompare));
    }

    private <E extends Enum<E>> Optional<PosFlags.Flag> getByFlag(Class<E> t, String enumName) {
        try {
            // Enum.valueOf throws on an unknown name, which is turned here into an empty Optional
            // so that the next enum can be tried.
            return Optional.of((PosFlags.Flag) Enum.valueOf(t, enumName));
        } catch (IllegalArgumentException iae) {
            return Optional.empty();
        }
    }

    @Override
    public boolean check(Context ctx) throws CheckException {
        PosDataCode pdc = ctx.get("POS_DATA_CODE");

        if (pdc == null) {
            // is it really going to happen? Well, if this works as a plugin, we never know
            ISOMsg msg = ctx.get("REQUEST");

            // With no context code and no field 22 the part passes, so within an AND rule the
            // decision is left to the other parts.
            if (msg == null || !msg.hasField(22)) {
                return true;
            }

            // The decoded code is used for this check only and is not stored back into the
            // context.
            pdc = PosDataCode.valueOf(msg.getBytes(22));
        }

        if (flag instanceof PosDataCode.POSEnvironment) {
            return pdc.hasPosEnvironment((PosDataCode.POSEnvironment) flag);
        } else if (flag instanceof PosDataCode.ReadingMethod) {
            return pdc.hasReadingMethod((PosDataCode.ReadingMethod) flag);
        } else if (flag instanceof PosDataCode.VerificationMethod) {
            return pdc.hasVerificationMethod((PosDataCode.VerificationMethod) flag);
        } else if (flag instanceof PosDataCode.SecurityCharacteristic) {
            return pdc.hasSecurityCharacteristic((PosDataCode.SecurityCharacteristic) flag);
        }

        return true;
    }

    @Override
    public RuleParams getParams() {
        return params;
    }
}
