/*
 * Immutable value that Jackson fills with the amount and rate of a currency conversion response.
 * Unknown JSON properties are ignored and absent ones stay null. Equality and hash cover both
 * fields.
 */
package org.jpos.jcard.conversion.rest.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class ConversionBaseDto {

    private final BigDecimal amount;
    private final BigDecimal rate;

    @JsonCreator
    public ConversionBaseDto(
            @JsonProperty("amount") BigDecimal amount,
            @JsonProperty("rate") BigDecimal rate
    ) {
        this.amount = amount;
        this.rate = rate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getRate() {
        return rate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConversionBaseDto that = (ConversionBaseDto) o;
        // BigDecimal.equals also compares scale, so amounts of 1.0 and 1.00 make the objects
        // unequal.
        return Objects.equals(amount, that.amount) && Objects.equals(rate, that.rate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(amount, rate);
    }
}
