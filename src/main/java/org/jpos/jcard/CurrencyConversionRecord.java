/*
 * Pairs the original and the latest currency conversion of a transaction. The constructor refuses
 * an original conversion that has no latest one.
 */
package org.jpos.jcard;

import org.jpos.ee.BLException;
import org.jpos.ee.CurrencyConversion;

public class CurrencyConversionRecord {
    private final CurrencyConversion original;
    private final CurrencyConversion last;

    public CurrencyConversionRecord(CurrencyConversion original, CurrencyConversion last) throws BLException {

        // Both values null, or only the latest set, are accepted. Only an original without a
        // latest conversion is rejected.
        if (original != null && last == null) {
            throw new BLException("sys.error.txn", "Conversion currency and amount cannot be null for complete an authorization that had a conversion!!");
        }

        this.original = original;
        this.last = last;
    }

    public CurrencyConversion getOriginal() {
        return original;
    }

    public CurrencyConversion getLast() {
        return last;
    }

}
