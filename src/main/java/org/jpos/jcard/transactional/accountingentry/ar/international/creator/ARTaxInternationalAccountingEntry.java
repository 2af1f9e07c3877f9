/*
 * Tax part of an international entry: the fee entries plus two reserved-tax entries, checked once
 * in the constructor. The fee entries can be turned as a whole into GL credits or GL debits. Each
 * list follows the set's iteration order, which for sets from the creator is the order in which
 * the fees were produced.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.creator;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.gl.GLEntry;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.transactional.accountingentry.ar.Entry;

public final
class ARTaxInternationalAccountingEntry {
    /**
     * Stored as passed, not copied, so a caller that keeps and changes the set also changes this
     * object.
     */
    private final Set<Entry> taxEntries;
    private final Entry      reservedTaxesEntryOne;
    private final Entry      reservedTaxesEntryTwo;

    public
    ARTaxInternationalAccountingEntry(final Set<Entry> taxEntries,
                                      final Entry reservedTaxesEntryOne,
                                      final Entry reservedTaxesEntryTwo)
    {
        // The check covers both null and empty sets, as its message says, so a result without fees
        // has to use the no-tax shape instead.
        Assertion.assertNotEmpty(taxEntries, () ->
            new IllegalArgumentException("Invalid tax entries null/empty"));
        Assertion.assertNotNull(reservedTaxesEntryOne, () ->
            new IllegalArgumentException("Invalid reserved entry one null"));
        Assertion.assertNotNull(reservedTaxesEntryTwo, () ->
            new IllegalArgumentException("Invalid reserved entry two null"));

        this.taxEntries           = taxEntries;
        this.reservedTaxesEntryOne= reservedTaxesEntryOne;
        this.reservedTaxesEntryTwo= reservedTaxesEntryTwo;
    }

    public
    List<GLEntry> toGLCreditTaxEntries() {
        // Each call builds a new list with one GL entry per set element. The credit list and the
        // debit list come from the same Entry values in the same order.
        return this.taxEntries.stream()
            .map(Entry::toGLEntryCredit)
            .collect(Collectors.toList());
    }

    public
    List<GLEntry> toGLDebitTaxEntries() {
        return this.taxEntries.stream()
            .map(Entry::toGLEntryDebit)
            .collect(Collectors.toList());
    }

    public Set<Entry> getTaxEntries() {
        return taxEntries;
    }

    public Entry getReservedTaxesEntryOne() {
        return reservedTaxesEntryOne;
    }

    public Entry getReservedTaxesEntryTwo() {
        return reservedTaxesEntryTwo;
    }

    @Override
    public
    boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ARTaxInternationalAccountingEntry that = (ARTaxInternationalAccountingEntry)o;
        return Objects.equals(taxEntries, that.taxEntries) &&
            Objects.equals(reservedTaxesEntryOne, that.reservedTaxesEntryOne) &&
            Objects.equals(reservedTaxesEntryTwo, that.reservedTaxesEntryTwo);
    }

    @Override
    public
    int hashCode() {
        return Objects.hash(taxEntries, reservedTaxesEntryOne, reservedTaxesEntryTwo);
    }

    @Override
    public
    String toString() {
        // Prints only the number of fee entries.
        return new ToStringBuilder(this)
            .append("taxes", this.taxEntries.size())
            .toString();
    }
}
