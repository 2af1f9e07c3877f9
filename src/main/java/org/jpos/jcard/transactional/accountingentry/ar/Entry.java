/*
 * Holds one account, money amount and layer as an immutable value and turns it into a debit or
 * credit GL entry through GLEntryUtils. Instances come only from the static factory, which checks
 * for a null account or amount. Equality and hashing use all three fields, so two entries with the
 * same account, amount and layer count as one element of a Set.
 */
package org.jpos.jcard.transactional.accountingentry.ar;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.ee.MoneyAmount;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLEntry;
import org.jpos.jcard.Assertion;
import org.jpos.util.GLEntryUtils;

/**
 * Account, amount and layer of a single accounting entry.
 * The state of this class is not modified after construction.
 */
public final class Entry {
    private final FinalAccount account;
    private final MoneyAmount amount;
    private final short layer;

    /**
     * Private so that every instance is made through of(). The supplier given to each check builds
     * the IllegalArgumentException for a null value. Layer is a primitive short and needs no null
     * check.
     */
    private
    Entry(final FinalAccount account, final MoneyAmount amount, final short layer) {
        Assertion.assertNotNull(account, () ->
            new IllegalArgumentException("Invalid account null"));
        Assertion.assertNotNull(amount, () ->
            new IllegalArgumentException("Invalid amount null"));

        this.account = account;
        this.amount = amount;
        this.layer = layer;
    }

    public static
    Entry of(final FinalAccount account, final MoneyAmount amount, final short layer) {
        return new Entry(account, amount, layer);
    }

    /**
     * Both conversions pass the same three fields, so one Entry can be posted on either side; the
     * caller chooses the side.
     */
    public
    GLEntry toGLEntryDebit() {
        return GLEntryUtils.createDebit(this.account, this.amount, this.layer);
    }

    public
    GLEntry toGLEntryCredit() {
        return GLEntryUtils.createCredit(this.account, this.amount, this.layer);
    }

    public
    FinalAccount getAccount() {
        return account;
    }

    public
    MoneyAmount getAmount() {
        return amount;
    }

    public short getLayer() {
        return layer;
    }

    @Override
    public
    boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Entry entry = (Entry)o;
        return layer == entry.layer &&
            Objects.equals(account, entry.account) &&
            Objects.equals(amount, entry.amount);
    }

    @Override
    public
    int hashCode() {
        return Objects.hash(account, amount, layer);
    }

    @Override
    public
    String toString() {
        return new ToStringBuilder(this)
            .append("account", account)
            .append("amount", amount)
            .append("layer", layer)
            .toString();
    }
}
