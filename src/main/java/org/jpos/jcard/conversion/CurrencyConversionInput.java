package org.jpos.jcard.conversion;

import java.util.Currency;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.jpos.ee.MoneyAmount;
import org.jpos.jcard.Assertion;

/**
 * <p>It represents a currency conversion request data, used to convert an amount
 * among different currencies.</p>
 *
 */
public final class CurrencyConversionInput {
    /**
     * conversionDate is the only optional field. All other references are non-null once the
     * constructor returns.
     */
    private final MoneyAmount base;
    private final Currency target;
    private final String merchant;
    private final String country;
    private final String state;
    private final Date conversionDate;
    private final boolean applyTaxes;

    /**
     * <p>Builds a new conversion request without a conversion date.</p>
     *
     * @param base      the base monetary amount
     * @param target    the target currency
     * @param merchant  the merchant identifier
     * @param country   the user country
     * @param state     the user country state
     * @param applyTaxes whether or not taxes should be applied
     */
    public CurrencyConversionInput(
            final MoneyAmount base,
            final Currency target,
            final String merchant,
            final String country,
            final String state,
            final boolean applyTaxes
    ) {
        // A null date means no specific date. getConversionDate then returns an empty Optional,
        // and the service sends no date string.
        this(base, target, merchant, country, state, null, applyTaxes);
    }

    /**
     * <p>Builds a new conversion request with a specific conversion date.</p>
     *
     * @param base             the base monetary amount
     * @param target           the target currency
     * @param merchant         the merchant identifier
     * @param country          the user country
     * @param state            the user country state
     * @param conversionDate   the specific date to validate rate conversion
     * @param applyTaxes       whether or not taxes should be applied
     */
    public CurrencyConversionInput(
            final MoneyAmount base,
            final Currency target,
            final String merchant,
            final String country,
            final String state,
            final Date conversionDate,
            final boolean applyTaxes
    ) {
        this.base = base;
        this.target = target;
        this.merchant = merchant;
        this.country = country;
        this.state = state;
        this.conversionDate = conversionDate;
        this.applyTaxes = applyTaxes;
        // Validation runs after assignment because validateData reads the fields. If it throws,
        // the instance is never handed out.
        this.validateData();
    }

    /**
     * @return the base monetary amount
     */
    public MoneyAmount getBase() {
        return this.base;
    }

    /**
     * @return the target currency
     */
    public Currency getTarget() {
        return this.target;
    }

    /**
     * @return the merchant identifier
     */
    public String getMerchant() {
        return this.merchant;
    }

    /**
     * @return the country code
     */
    public String getCountry() {
        return this.country;
    }

    /**
     * @return the state country code
     */
    public String getState() {
        return this.state;
    }

    /**
     * @return whether or not taxes should be included in result
     */
    public boolean getApplyTaxes() {
        return this.applyTaxes;
    }

    /**
     * @return the specific date to validate rate conversion
     */
    public Optional<Date> getConversionDate() {
        return Optional.ofNullable(this.conversionDate);
    }

    private void validateData() throws IllegalArgumentException {
        // base is checked first so that the following getAmount and getCurrency calls cannot hit a
        // null.
        Assertion.assertNotNull(this.base, () -> new IllegalArgumentException("base cannot be null"));
        Assertion.assertNotZero(this.base.getAmount(), () -> new IllegalArgumentException("base amount cannot be zero"));
        Assertion.assertNotNull(this.target, () -> new IllegalArgumentException("target cannot be null"));
        Assertion.assertNotNull(this.merchant, () -> new IllegalArgumentException("merchant cannot be null"));
        Assertion.assertNotNull(this.country, () -> new IllegalArgumentException("country cannot be null"));
        Assertion.assertNotNull(this.state, () -> new IllegalArgumentException("state cannot be null"));
        // Converting to the same currency is rejected. For example, USD to USD fails here instead
        // of reaching the remote service.
        if (this.base.getCurrency().equals(this.target)) {
            throw new IllegalArgumentException("base and target currency cannot be equal");
        }
    }

    /**
     * Equality covers every field, including the optional date, which is compared by its
     * millisecond value.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurrencyConversionInput input = (CurrencyConversionInput) o;
        return Objects.equals(base, input.base)
                && Objects.equals(target, input.target)
                && Objects.equals(merchant, input.merchant)
                && Objects.equals(country, input.country)
                && Objects.equals(state, input.state)
                && Objects.equals(conversionDate, input.conversionDate)
                && applyTaxes == input.applyTaxes;
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, target, merchant, country, state, conversionDate, applyTaxes);
    }
}
