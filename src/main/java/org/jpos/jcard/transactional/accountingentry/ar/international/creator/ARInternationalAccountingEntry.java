/*
 * Immutable result of one international conversion. It holds credit, debit and two exchange
 * entries, plus an optional tax part with the fee and reserved-tax entries. Two static factories
 * choose the shape: noTaxEntries leaves the tax part null and withTaxEntries builds it, so callers
 * test hasTaxEntry() before using getTaxEntry(). The four main entries are required, and when
 * withTaxEntries is used the tax part runs its own checks in its constructor.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.creator;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.transactional.accountingentry.ar.Entry;

public final
class ARInternationalAccountingEntry {
    private final Entry                             creditEntry;
    private final Entry                             debitEntry;
    private final Entry                             exchangeEntryInternational;
    private final Entry                             exchangeEntryLocal;
    /**
     * Null exactly when the object was built through noTaxEntries; withTaxEntries either sets it
     * or fails in the tax part's constructor.
     */
    private final ARTaxInternationalAccountingEntry taxEntry;

    /**
     * Checks only the four main entries, because taxEntry is legitimately null in the no-tax
     * shape.
     */
    private
    ARInternationalAccountingEntry(final Entry creditEntry,
                                   final Entry debitEntry,
                                   final Entry exchangeEntryInternational,
                                   final Entry exchangeEntryLocal,
                                   final ARTaxInternationalAccountingEntry taxEntry)
    {
        Assertion.assertNotNull(creditEntry, () ->
            new IllegalArgumentException("Invalid credit entry null"));
        Assertion.assertNotNull(debitEntry, () ->
            new IllegalArgumentException("Invalid debit entry null"));
        Assertion.assertNotNull(exchangeEntryInternational, () ->
            new IllegalArgumentException("Invalid exchange entry one null"));
        Assertion.assertNotNull(exchangeEntryLocal, () ->
            new IllegalArgumentException("Invalid exchange entry two null"));

        this.creditEntry               = creditEntry;
        this.debitEntry                = debitEntry;
        this.exchangeEntryInternational= exchangeEntryInternational;
        this.exchangeEntryLocal        = exchangeEntryLocal;
        this.taxEntry                  = taxEntry;
    }

    /**
     * exchangeEntryOne is stored as the international exchange entry and exchangeEntryTwo as the
     * local one. The fee set and the reserved entries are checked by
     * ARTaxInternationalAccountingEntry, so a null or empty fee set fails here with
     * IllegalArgumentException.
     */
    public static
    ARInternationalAccountingEntry withTaxEntries(final Entry creditEntry,
                                                  final Entry debitEntry,
                                                  final Entry exchangeEntryOne,
                                                  final Entry exchangeEntryTwo,
                                                  final Set<Entry> taxEntries,
                                                  final Entry reservedTaxesEntryOne,
                                                  final Entry reservedTaxesEntryTwo)
    {
        return new ARInternationalAccountingEntry(
            creditEntry,
            debitEntry,
            exchangeEntryOne,
            exchangeEntryTwo,
            new ARTaxInternationalAccountingEntry(
                taxEntries,
                reservedTaxesEntryOne,
                reservedTaxesEntryTwo));
    }

    public static
    ARInternationalAccountingEntry noTaxEntries(final Entry creditEntry,
                                                final Entry debitEntry,
                                                final Entry exchangeEntryOne,
                                                final Entry exchangeEntryTwo)
    {
        return new ARInternationalAccountingEntry(
            creditEntry,
            debitEntry,
            exchangeEntryOne,
            exchangeEntryTwo,
            null);
    }

    public
    Entry getCreditEntry() {
        return creditEntry;
    }

    public
    Entry getDebitEntry() {
        return debitEntry;
    }

    public
    Entry getExchangeEntryInternational() {
        return exchangeEntryInternational;
    }

    public
    Entry getExchangeEntryLocal() {
        return exchangeEntryLocal;
    }

    /**
     * Returns null for results built without taxes.
     */
    @Nullable
    public
    ARTaxInternationalAccountingEntry getTaxEntry() {
        return taxEntry;
    }

    public boolean
    hasTaxEntry() {
        return taxEntry != null;
    }

    @Override
    public
    boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ARInternationalAccountingEntry that = (ARInternationalAccountingEntry)o;
        // taxEntry is compared with Objects.equals, so two no-tax results with equal main entries
        // are equal.
        return Objects.equals(creditEntry, that.creditEntry) &&
            Objects.equals(debitEntry, that.debitEntry) &&
            Objects.equals(exchangeEntryInternational, that.exchangeEntryInternational) &&
            Objects.equals(exchangeEntryLocal, that.exchangeEntryLocal) &&
            Objects.equals(taxEntry, that.taxEntry);
    }

    @Override
    public
    int hashCode() {
        return Objects.hash(creditEntry, debitEntry, exchangeEntryInternational, exchangeEntryLocal, taxEntry);
    }

    @Override
    public
    String toString() {
        // Prints the credit entry, the debit entry and a flag for whether a tax part exists; the
        // exchange entries and tax details are not printed.
        return new ToStringBuilder(this)
            .append("creditEntry", creditEntry)
            .append("debitEntry", debitEntry)
            .append("taxes", hasTaxEntry())
            .toString();
    }
}
