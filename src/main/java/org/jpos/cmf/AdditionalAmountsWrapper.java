/*
 * Splits field 54 into 21-character slots, parses each with AdditionalAmount.parse and keeps them
 * in field order for lookup by amount type.
 */
package org.jpos.cmf;

import java.util.LinkedHashSet;

/**
 * The additional amounts of field 54, concatenated 21-character slots
 */
public class AdditionalAmountsWrapper extends LinkedHashSet<AdditionalAmount> {

    /**
     * @throws NumberFormatException if the field is malformed
     */
    public static AdditionalAmountsWrapper parse(String s) {
        // Any length not a multiple of 21 is rejected before parsing; an empty string passes and
        // yields an empty set.
        if (s.length() % AdditionalAmount.LENGTH != 0)
            throw new NumberFormatException("invalid additional amounts length " + s.length());
        AdditionalAmountsWrapper w = new AdditionalAmountsWrapper();
        for (int i = 0; i < s.length(); i += AdditionalAmount.LENGTH)
            w.add(AdditionalAmount.parse(s.substring(i, i + AdditionalAmount.LENGTH)));
        return w;
    }

    public AdditionalAmount getByAmountType(AmountType type) {
        // Returns the first slot of that type in field order, or null.
        return stream().filter(a -> a.getAmountType() == type).findFirst().orElse(null);
    }

    public boolean containsAmountType(AmountType type) {
        return getByAmountType(type) != null;
    }
}
