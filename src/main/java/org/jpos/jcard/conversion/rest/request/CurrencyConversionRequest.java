/*
 * Holds the inputs of one conversion call as an immutable value: source and target currency,
 * amount, merchant, country, state, an optional date and two flags. The REST client reads each
 * getter to build its query parameters. Equality and hashing cover all nine fields, so two
 * requests built from the same values are interchangeable as map keys.
 */
package org.jpos.jcard.conversion.rest.request;

import java.math.BigDecimal;
import java.util.Objects;

public final class CurrencyConversionRequest {


    private final String from;
    private final BigDecimal amount;
    private final String to;
    private final String merchant;
    private final boolean isRetainer;
    private final String country;
    private final String state;
    /**
     * May be null or blank; in that case the client sends no date parameter at all.
     */
    private final String conversionDate;
    private final boolean applyTaxes;

    /**
     * Stores every argument as given, with no null or range checks, so validation is up to the
     * caller.
     */
    public CurrencyConversionRequest(
            String from,
            BigDecimal amount,
            String to,
            String merchant,
            boolean isRetainer,
            String country,
            String state,
            String conversionDate,
            boolean applyTaxes
    ) {
        this.from = from;
        this.amount = amount;
        this.to = to;
        this.merchant = merchant;
        this.isRetainer = isRetainer;
        this.country = country;
        this.state = state;
        this.conversionDate = conversionDate;
        this.applyTaxes = applyTaxes;
    }


    public String getFrom() {
        return from;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getTo() {
        return to;
    }

    public String getMerchant() {
        return merchant;
    }

    public boolean isRetainer() {
        return isRetainer;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getConversionDate() {
        return conversionDate;
    }

    public boolean getApplyTaxes() {
        return applyTaxes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CurrencyConversionRequest that = (CurrencyConversionRequest) o;
        // amount is compared with BigDecimal.equals, which is scale-sensitive: 10.0 and 10.00 make
        // two requests unequal, and hashCode differs consistently with that.
        return isRetainer == that.isRetainer && Objects.equals(from, that.from) && Objects.equals(amount, that.amount) && Objects.equals(to, that.to) && Objects.equals(merchant, that.merchant) && Objects.equals(country, that.country) && Objects.equals(state, that.state) && Objects.equals(conversionDate, that.conversionDate) && applyTaxes == that.applyTaxes;
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, amount, to, merchant, isRetainer, country, state, conversionDate, applyTaxes);
    }
}
