/*
 * Joins each local fee's serialized form in list order; an empty list gives an empty string.
 */
package org.jpos.cmf;

import java.util.ArrayList;

public class AmountLocalFeesWraper extends ArrayList<AmountLocalFee> {

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        forEach(f -> sb.append(f.serialize()));
        return sb.toString();
    }
}
