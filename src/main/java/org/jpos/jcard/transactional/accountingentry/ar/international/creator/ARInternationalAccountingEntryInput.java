/*
 * Immutable bundle of the credit account, debit account, conversion data and layer, produced by
 * the builder and read by the creator. Nothing is validated here, so null accounts or a null
 * conversion pass through; the creator's worker only checks that the input itself is not null.
 * Equality and hashing cover all four fields, and the conversion is compared through its own
 * equals.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.creator;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.gl.FinalAccount;
import org.jpos.jcard.conversion.CurrencyConversionData;

public final
class ARInternationalAccountingEntryInput {
    private final FinalAccount             creditAccount;
    private final FinalAccount             debitAcct;
    private final CurrencyConversionData   conversion;
    private final short                    layer;

    /**
     * Values are stored as given. A null conversion cannot produce an entry, because the creator
     * reads both amounts from it.
     */
    public
    ARInternationalAccountingEntryInput(final FinalAccount creditAccount,
                                        final FinalAccount debitAcct,
                                        final CurrencyConversionData conversion,
                                        final short layer)
    {
        this.creditAccount = creditAccount;
        this.debitAcct = debitAcct;
        this.conversion = conversion;
        this.layer = layer;
    }

    public
    FinalAccount getCreditAccount() {
        return creditAccount;
    }

    public
    FinalAccount getDebitAcct() {
        return debitAcct;
    }

    public
    CurrencyConversionData getConversion() {
        return conversion;
    }

    public
    short getLayer() {
        return layer;
    }

    @Override
    public
    boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ARInternationalAccountingEntryInput that = (ARInternationalAccountingEntryInput)o;
        return Objects.equals(creditAccount, that.creditAccount) &&
            Objects.equals(debitAcct, that.debitAcct) &&
            Objects.equals(conversion, that.conversion) && layer == that.layer;
    }

    @Override
    public
    int hashCode() {
        return Objects.hash(creditAccount, debitAcct, conversion, layer);
    }

    @Override
    public
    String toString() {
        return new ToStringBuilder(this)
            .append("creditAccount", creditAccount)
            .append("debitAcct", debitAcct)
            .append("conversion", conversion)
            .append("layer", layer)
            .toString();
    }
}
