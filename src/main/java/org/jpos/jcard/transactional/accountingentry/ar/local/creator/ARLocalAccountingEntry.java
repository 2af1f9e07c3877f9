/*
 * Result of posting a local movement: one credit entry, one debit entry and an optional set of fee
 * entries. The two-argument constructor leaves fees null. feesToGLCreditEntries turns a null or
 * empty set into an empty list and otherwise converts each fee entry into a credit GL entry, in
 * the set's iteration order.
 */
package org.jpos.jcard.transactional.accountingentry.ar.local.creator;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.gl.GLEntry;
import org.jpos.jcard.transactional.accountingentry.ar.Entry;

public final class ARLocalAccountingEntry {

    private final Entry creditEntry;
    private final Entry debitEntry;
    /**
     * May be null; getFees returns it unchanged, so callers must handle null.
     */
    private final Set<Entry> fees;

    public ARLocalAccountingEntry(final Entry creditEntry, final Entry debitEntry, final Set<Entry> fees) {
        this.creditEntry = creditEntry;
        this.debitEntry = debitEntry;
        this.fees = fees;
    }

    public ARLocalAccountingEntry(final Entry creditEntry, final Entry debitEntry) {
        this(creditEntry, debitEntry, null);
    }

    public Entry getCreditEntry() {
        return creditEntry;
    }

    public Entry getDebitEntry() {
        return debitEntry;
    }

    public Set<Entry> getFees() {
        return fees;
    }

    public List<GLEntry> feesToGLCreditEntries() {
        if (CollectionUtils.isEmpty(fees)) {
            return List.of();
        }
        return fees.stream()
                .map(Entry::toGLEntryCredit)
                .collect(Collectors.toList());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        final ARLocalAccountingEntry that = (ARLocalAccountingEntry) o;
        // Two results are equal only when credit, debit and fee set all match; null fees equal
        // only null fees.
        return Objects.equals(creditEntry, that.creditEntry) &&
                Objects.equals(debitEntry, that.debitEntry) &&
                Objects.equals(fees, that.fees);
    }

    @Override
    public int hashCode() {
        return Objects.hash(creditEntry, debitEntry, fees);
    }

    @Override
    public String toString() {
        // Fees appear only as a count, 0 when null, not as their contents.
        return new ToStringBuilder(this)
                .append("credit", creditEntry)
                .append("debit", debitEntry)
                .append("fees", fees == null ? 0 : fees.size())
                .toString();
    }
}
