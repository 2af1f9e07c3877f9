/*
 * Splits field 46 into 36-character blocks and parses each as an AmountFee, keeping field order. A
 * length that isn't a multiple of 36 throws NumberFormatException.
 */
package org.jpos.cmf;

import java.util.ArrayList;

/**
 * The fees of field 46, concatenated 36-character blocks
 */
public class AmountFeesWraper extends ArrayList<AmountFee> {

    public AmountFeesWraper(String s) {
        if (s.length() % AmountFee.LENGTH != 0)
            throw new NumberFormatException("invalid fees length " + s.length());
        for (int i = 0; i < s.length(); i += AmountFee.LENGTH)
            add(AmountFee.parse(s.substring(i, i + AmountFee.LENGTH)));
    }
}
