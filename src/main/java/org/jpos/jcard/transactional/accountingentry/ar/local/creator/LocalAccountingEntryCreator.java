/*
 * Builds a local accounting entry from an input. Without fees, the credit and debit entries both
 * carry the input amount. With fees, the credit carries the amount, the debit carries the amount
 * plus the fee total, and each fee becomes its own entry, all at the input's layer.
 */
package org.jpos.jcard.transactional.accountingentry.ar.local.creator;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jpos.ee.MoneyAmount;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.transactional.accountingentry.ar.Entry;

final class LocalAccountingEntryCreator implements ARLocalAccountingEntryCreator {

    @Override
    public ARLocalAccountingEntry create(final ARLocalAccountingEntryInput input) {
        Assertion.assertNotNull(input, () -> new IllegalArgumentException("Invalid input null"));

        // Covers null and empty fee sets alike.
        if (!input.hasFees()) {
            return new ARLocalAccountingEntry(
                    Entry.of(input.getCreditAccount(), input.getAmount(), input.getLayer()),
                    Entry.of(input.getDebitAcct(), input.getAmount(), input.getLayer()));
        }

        // The debit side carries the amount plus every fee
        final MoneyAmount totalFees = calculateTotalFees(input);
        // For an amount of 100 with fees of 5 and 2, the debit is 107, the credit stays 100, and
        // the two fee entries hold the remaining 7.
        final MoneyAmount amountPlusTaxes = input.getAmount().add(totalFees);
        final Set<Entry> feesEntries = getFeesEntries(input);

        return new ARLocalAccountingEntry(
                Entry.of(input.getCreditAccount(), input.getAmount(), input.getLayer()),
                Entry.of(input.getDebitAcct(), amountPlusTaxes, input.getLayer()),
                feesEntries);
    }

    /**
     * Fee entries keep the fee set's iteration order.
     */
    private Set<Entry> getFeesEntries(final ARLocalAccountingEntryInput input) {
        return input.getFees()
                .stream()
                .map(fee -> Entry.of(fee.getAccount(), fee.getAmount(), input.getLayer()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private MoneyAmount calculateTotalFees(final ARLocalAccountingEntryInput input) {
        // create reaches this only after hasFees is true, so the input's fees are non-null here.
        if (input.getFees().isEmpty()) {
            throw new IllegalArgumentException("Fees are empty");
        }
        final MoneyAmount first = input.getFees().iterator().next().getAmount();
        return input.getFees()
                .stream()
                .reduce(MoneyAmount.of(first.getCurrency(), BigDecimal.ZERO), (total, fee) -> total.add(fee.getAmount()),
                        MoneyAmount::add);
    }
}
