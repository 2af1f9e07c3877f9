/*
 * Holds a set of applied fees and their sum, computed once when constructed; a null or empty set
 * becomes an empty one, for which no total exists.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.tax;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.ee.MoneyAmount;

public final class AppliedFees {

    private final Set<AppliedFee> fees;
    /**
     * Null exactly when there are no fees; totalFees turns that case into an exception.
     */
    private final MoneyAmount totalFees;

    public AppliedFees(final Set<AppliedFee> fees) {
        if (CollectionUtils.isEmpty(fees)) {
            this.fees = Set.of();
        } else {
            // The caller's set is kept as given, so later changes to it alter fees() but not the
            // total already computed.
            this.fees = fees;
        }
        this.totalFees = calculateTotalFees();
    }

    public Set<AppliedFee> fees() {
        return fees;
    }

    public MoneyAmount totalFees() {
        // Call hasFees first: an empty holder has no currency in which to express a zero total.
        if (this.totalFees == null) {
            throw new IllegalArgumentException("Fees are empty");
        }
        return this.totalFees;
    }

    public boolean hasFees() {
        return !this.fees.isEmpty();
    }

    private MoneyAmount calculateTotalFees() {
        if (this.fees.isEmpty()) {
            return null;
        }
        // The sum starts at zero in the first fee's currency; for fees of 10 and 5 the fold goes
        // 0, 10, 15.
        final MoneyAmount first = this.fees.iterator().next().getMoneyAmount();
        return this.fees
                .stream()
                .reduce(MoneyAmount.of(first.getCurrency(), BigDecimal.ZERO), (total, fee) -> total.add(fee.getMoneyAmount()), MoneyAmount::add);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        final AppliedFees that = (AppliedFees) o;
        // Equality rests only on the fee set, since the total is derived from it.
        return Objects.equals(fees, that.fees);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fees);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("fees", fees).toString();
    }
}
