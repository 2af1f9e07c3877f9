/*
 * Pairs the set of SICORE transactions with the set of tax payers for one report, keeping both as
 * given and comparing two reports by the contents of the two sets.
 */
package org.jpos.jcard.sicore.model;

import java.util.Objects;
import java.util.Set;

/**
 * Stores all the necessary information to create a SICORE report
 */
public class SicoreReport {

    private final Set<SicoreTransaction> transactions;
    private final Set<SicoreTaxPayer> taxPayers;

    /**
     * Both sets are kept by reference, so later changes by the caller show through the getters,
     * equals and hashCode; null is accepted and matches only another null.
     */
    public SicoreReport(final Set<SicoreTransaction> transactions, final Set<SicoreTaxPayer> taxPayers) {
        this.transactions = transactions;
        this.taxPayers = taxPayers;
    }

    public Set<SicoreTransaction> getTransactions() {
        return transactions;
    }

    public Set<SicoreTaxPayer> getTaxPayers() {
        return taxPayers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final SicoreReport that = (SicoreReport) o;
        return Objects.equals(transactions, that.transactions) &&
            Objects.equals(taxPayers, that.taxPayers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(transactions, taxPayers);
    }
}
