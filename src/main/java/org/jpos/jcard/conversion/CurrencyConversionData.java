package org.jpos.jcard.conversion;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.ee.MoneyAmount;
import org.jpos.jcard.Assertion;

/**
 * <p>This class represents the result from a currency conversion operation.</p>
 *
 */
@SuppressWarnings({"java:S1067"})
public final class CurrencyConversionData {
    // Every field is final. After construction, only taxBaseAmount and taxesExchangeRate can be
    // null. amountToConvert keeps its own currency. The base, tax base and total amounts are all
    // expressed in conversionCurrency.
    private final MoneyAmount amountToConvert;
    private final MoneyAmount conversionBaseAmount;
    private final MoneyAmount taxBaseAmount;
    private final BigDecimal issuerExchangeRate;
    private final BigDecimal taxesExchangeRate;
    // The caller's set is stored as is, so later changes made through addTax or by the caller are
    // visible on both sides.
    private final Set<TaxData> taxData;
    private final MoneyAmount conversionTotalAmount;

    /**
     * Builds an instance of {@link CurrencyConversionData}
     *
     * @param amountToConvert    amount to convert
     * @param conversionCurrency currency to convert amountToConvert
     * @param conversionBaseAmount converted base amount, expressed in
     *                           {@code conversionCurrency}
     * @param taxBaseAmount      converted base tax amount, expressed in
     *                           {@code conversionCurrency}; may be null
     * @param issuerExchangeRate issuer exchange rate
     * @param taxesExchangeRate  taxes exchange rate; may be null
     * @param taxData            set of {@code TaxData}
     * @param conversionTotalAmount converted total amount, expressed in
     *        {@code conversionCurrency}
     */
    public CurrencyConversionData(
            final MoneyAmount amountToConvert,
            final Currency conversionCurrency,
            final BigDecimal conversionBaseAmount,
            final BigDecimal taxBaseAmount,
            final BigDecimal issuerExchangeRate,
            final BigDecimal taxesExchangeRate,
            final Set<TaxData> taxData,
            final BigDecimal conversionTotalAmount
    ) {
        // data validation
        this.validateData(
                amountToConvert,
                conversionCurrency,
                conversionBaseAmount,
                issuerExchangeRate,
                taxesExchangeRate,
                taxData,
                conversionTotalAmount
        );

        // assign values after validation
        this.amountToConvert = amountToConvert;
        // Wrapping happens only after validation, so MoneyAmount.of is never reached with a null
        // currency or a null or zero amount.
        this.conversionBaseAmount = MoneyAmount.of(conversionCurrency, conversionBaseAmount);
        // The tax base is optional and is not validated. A null value stays null instead of
        // becoming a MoneyAmount.
        this.taxBaseAmount = Optional
                .ofNullable(taxBaseAmount)
                .map(t -> MoneyAmount.of(conversionCurrency, t))
                .orElse(null);
        this.issuerExchangeRate = issuerExchangeRate;
        this.taxData = taxData;
        this.taxesExchangeRate = taxesExchangeRate;
        this.conversionTotalAmount = MoneyAmount.of(conversionCurrency, conversionTotalAmount);
    }

    /**
     * @return amount to convert
     */
    public MoneyAmount getAmountToConvert() {
        return this.amountToConvert;
    }

    /**
     * @return converted base amount, expressed in {@code conversionCurrency}
     */
    public MoneyAmount getConversionBaseAmount() {
        return this.conversionBaseAmount;
    }

    /**
     * @return converted base tax amount, expressed in
     *         {@code conversionCurrency}, or null if none
     */
    public MoneyAmount getTaxBaseAmount() {
        return this.taxBaseAmount;
    }

    /**
     * @return the issuer exchange rate
     */
    public BigDecimal getIssuerExchangeRate() {
        return this.issuerExchangeRate;
    }

    /**
     * @return the taxes exchange rate
     */
    public BigDecimal getTaxesExchangeRate() {
        return this.taxesExchangeRate;
    }

    /**
     * @return a set of all taxes applied, converted to {@code conversionCurrency}
     */
    public Set<TaxData> getTaxes() {
        return this.taxData;
    }

    /**
     * Adds a tax to this particular conversion
     * @param tax the tax to add
     * @return true if the tax was added, false otherwise
     */
    public boolean addTax(TaxData tax) {
        // Returns false when an equal tax is already present, where equality is by type, code,
        // regCode and amount. The set given to the constructor must be modifiable, because Set.add
        // on an unmodifiable set throws UnsupportedOperationException. Adding a tax changes equals
        // and hashCode for this instance.
        return this.taxData.add(tax);
    }

    /**
     * @return the converted total, expressed in {@code conversionCurrency}
     */
    public MoneyAmount getConversionTotalAmount() {
        return this.conversionTotalAmount;
    }

    /**
     * Validates class attributes
     *
     */
    private void validateData(
            final MoneyAmount amountToConvert,
            final Currency conversionCurrency,
            final BigDecimal conversionBaseAmount,
            final BigDecimal issuerExchangeRate,
            final BigDecimal taxesExchangeRate,
            final Set<TaxData> taxData,
            final BigDecimal conversionTotalAmount
    ) throws IllegalArgumentException {
        // The first failing check decides which message the caller sees. taxBaseAmount is optional
        // and is not passed in here.
        this.validateAmountToConvert(amountToConvert);
        this.validateConversionCurrency(conversionCurrency);
        this.validateConversionBaseAmount(conversionBaseAmount);
        this.validateIssuerExchangeRate(issuerExchangeRate);
        this.validateTaxesExchangeRate(taxesExchangeRate);
        this.validateConversionTotalAmount(conversionTotalAmount);
    }

    /**
     * Validates amount to convert.
     *
     * @param amountToConvert source amount
     */
    private void validateAmountToConvert(final MoneyAmount amountToConvert) {
        // The null check must come first, because the next line calls getAmount on the value.
        Assertion.assertNotNull(amountToConvert, () -> new IllegalArgumentException("amountToConvert cannot be null"));
        Assertion.assertNotZero(amountToConvert.getAmount(), () -> new IllegalArgumentException("amountToConvert cannot be zero"));
    }

    /**
     * Validates conversion currency.
     *
     * @param conversionCurrency target currency
     */
    private void validateConversionCurrency(final Currency conversionCurrency) {
        Assertion.assertNotNull(conversionCurrency, () -> new IllegalArgumentException("conversionCurrency cannot be null"));
    }

    /**
     * Validates conversion base amount.
     *
     * @param conversionBaseAmount converted amount
     */
    private void validateConversionBaseAmount(final BigDecimal conversionBaseAmount) {
        Assertion.assertNotNullNorZero(conversionBaseAmount, () -> new IllegalArgumentException("conversionBaseAmount cannot be null/zero"));
    }

    /**
     * Validates issuer exchange rate.
     *
     * @param issuerExchangeRate issuer rate exchange
     */
    private void validateIssuerExchangeRate(final BigDecimal issuerExchangeRate) {
        Assertion.assertNotNullNorZero(issuerExchangeRate, () -> new IllegalArgumentException("issuerExchangeRate cannot be null/zero"));
    }

    /**
     * Validates taxes exchange rate, if not null.
     *
     * @param taxesExchangeRate taxes exchange rate
     */
    private void validateTaxesExchangeRate(final BigDecimal taxesExchangeRate) {
        // The taxes rate is optional. A missing rate is accepted, but a rate that is present must
        // not be zero.
        if (taxesExchangeRate != null) {
            Assertion.assertNotZero(taxesExchangeRate, () -> new IllegalArgumentException("taxesExchangeRate cannot be zero"));
        }
    }

    /**
     * Validates conversion total amount.
     *
     * @param conversionTotalAmount total converted amount
     */
    private void validateConversionTotalAmount(final BigDecimal conversionTotalAmount) {
        Assertion.assertNotNullNorZero(conversionTotalAmount, () -> new IllegalArgumentException("conversionTotalAmount cannot be null/zero"));
    }

    // Equality covers all seven fields, including the mutable tax set.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurrencyConversionData that = (CurrencyConversionData) o;
        return Objects.equals(amountToConvert, that.amountToConvert)
                && Objects.equals(conversionBaseAmount, that.conversionBaseAmount)
                && Objects.equals(taxBaseAmount, that.taxBaseAmount)
                && Objects.equals(issuerExchangeRate, that.issuerExchangeRate)
                && Objects.equals(taxesExchangeRate, that.taxesExchangeRate)
                && Objects.equals(taxData, that.taxData)
                && Objects.equals(conversionTotalAmount, that.conversionTotalAmount);
    }

    // Uses the same fields as equals. The hash changes when a tax is added, so do not add taxes
    // while the instance is held in a hash-based collection.
    @Override
    public int hashCode() {
        return Objects.hash(
                amountToConvert,
                conversionBaseAmount,
                taxBaseAmount,
                issuerExchangeRate,
                taxesExchangeRate,
                taxData,
                conversionTotalAmount
        );
    }

    // Every field used here is non-null after construction, so no null guards are needed. Tax
    // data, the tax base and the rates are not printed.
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("amountToConvert:", amountToConvert.toString())
                .append("conversionBaseAmount:", conversionBaseAmount.toString())
                .append("conversionTotalAmount: currency:", conversionTotalAmount.getCurrency())
                .append("amount", conversionTotalAmount.getAmount())
                .toString();
    }
}
