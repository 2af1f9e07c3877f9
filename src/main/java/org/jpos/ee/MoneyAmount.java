/*
 * Immutable pairing of a Currency and a BigDecimal, built only through the of factories. The
 * factories resolve codes with CurrencyHelper and send an alert before rejecting an unknown code.
 * add and subtract return new instances and refuse mixed currencies. Equality uses
 * BigDecimal.equals, so scale matters: 10.0 and 10.00 in one currency are not equal.
 */
package org.jpos.ee;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.jcard.helper.CurrencyHelper;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.notification.helper.ELKNotificationHelper;

public final class MoneyAmount {

    private static final String INVALID_AMOUNT_NULL = "Amount cannot be null";
    private static final String INVALID_CURRENCY_NULL = "Currency cannot be null";
    private static final String INVALID_CURRENCY = "Invalid Currency code";

    private final Currency currency;
    private final BigDecimal amount;


    /**
     * Every factory ends here, so no instance has a null amount or currency; Validate.notNull
     * throws NullPointerException with the given message.
     */
    private MoneyAmount(final Currency currency, final BigDecimal amount) {
        Validate.notNull(amount, INVALID_AMOUNT_NULL);
        Validate.notNull(currency, INVALID_CURRENCY_NULL);
        this.currency = currency;
        this.amount = amount;
    }

    public static MoneyAmount of(final Currency currency, final BigDecimal amount) {
        return new MoneyAmount(currency, amount);
    }

    /**
     * Tries the code as an alphabetic code first, then as a numeric one if it is all digits: "840"
     * misses the first lookup, parses to the int 840 and is resolved numerically. A digit string
     * too long for int makes parseInt throw NumberFormatException.
     */
    public static MoneyAmount of(final String currencyCode, final BigDecimal amount) {
        Validate.notNull(currencyCode, INVALID_CURRENCY_NULL);
        Optional<Currency> currency = CurrencyHelper.getCurrencyByCode(currencyCode);
        if (currency.isEmpty() && StringUtils.isNumeric(currencyCode)) {
            currency = CurrencyHelper.getCurrencyByNumericCode(Integer.parseInt(currencyCode));
        }
        // The alert goes out before the throw, so every rejected code is reported even if the
        // caller catches the exception.
        if (currency.isEmpty()) {
            ELKNotificationHelper.send(new Alert(MoneyAmount.class.getName(),AlertCode.J03035, INVALID_CURRENCY));
            throw new IllegalArgumentException(INVALID_CURRENCY);
        }
        return new MoneyAmount(currency.get(), amount);
    }

    /**
     * Numeric-only lookup; an unknown number is alerted and rejected the same way as an unknown
     * string code.
     */
    public static MoneyAmount of(final int currencyCode, final BigDecimal amount) {
        Optional<Currency> currency = CurrencyHelper.getCurrencyByNumericCode(currencyCode);
        if (currency.isEmpty()) {
            ELKNotificationHelper.send(new Alert(MoneyAmount.class.getName(),AlertCode.J03035, INVALID_CURRENCY));
            throw new IllegalArgumentException(INVALID_CURRENCY);
        }
        return new MoneyAmount(currency.get(), amount);
    }

    public Currency getCurrency() {
        return currency;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /**
     * A mismatch throws the checked BLException, whereas add throws IllegalArgumentException. A
     * null value fails with NullPointerException, and a negative result is allowed.
     */
    public MoneyAmount subtract(final MoneyAmount value) throws BLException {
        if (!value.getCurrency().equals(this.currency)) {
            throw new BLException("Cannot subtract two amounts of different currencies");
        }
        return new MoneyAmount(this.currency, this.amount.subtract(value.getAmount()));
    }

    /**
     * Only same-currency operands are accepted; the result keeps this instance's currency and the
     * BigDecimal sum's scale.
     */
    public MoneyAmount add(final MoneyAmount value) {
        if (!value.getCurrency().equals(this.currency)) {
            throw new IllegalArgumentException("Cannot add two amounts of different currencies");
        }
        return new MoneyAmount(this.currency, this.amount.add(value.getAmount()));
    }
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final MoneyAmount that = (MoneyAmount) o;
        return Objects.equals(currency, that.currency) &&
            Objects.equals(amount, that.amount);
    }

    @Override
    public int hashCode() {
        // Uses the same scale-sensitive fields as equals, so equal amounts hash alike.
        return Objects.hash(currency, amount);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("currency", getCurrency())
            .append("amount", getAmount())
            .toString();
    }
}
