/*
 * Immutable result of one conversion call, bound from JSON through its annotated constructor,
 * holding the base conversion data, the taxes data and a total amount. Equality and hashing
 * compare all three fields.
 */
package org.jpos.jcard.conversion.rest.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Lets the service add response fields without breaking deserialization, because unknown
 * properties are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class CurrencyConversionDto {

    private final ConversionBaseDto base;
    private final TaxesDataDto taxesData;
    private final BigDecimal totalAmount;


    /**
     * Jackson matches the snake_case JSON keys to parameters by annotation, not by position, and
     * passes null for any key absent from the response.
     */
    @JsonCreator
    public CurrencyConversionDto(
            @JsonProperty("base") ConversionBaseDto base,
            @JsonProperty("total_amount") BigDecimal totalAmount,
            @JsonProperty("taxes_data") TaxesDataDto taxesData
    ) {
        this.base = base;
        this.totalAmount = totalAmount;
        this.taxesData = taxesData;
    }

    public ConversionBaseDto getBase() {
        return base;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public TaxesDataDto getTaxesData() {
        return taxesData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurrencyConversionDto that = (CurrencyConversionDto) o;
        // EqualsBuilder uses each field's equals, so totalAmount is scale-sensitive here just as
        // in the request class.
        return new EqualsBuilder().append(base, that.base).append(taxesData, that.taxesData).append(totalAmount, that.totalAmount).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37).append(base).append(taxesData).append(totalAmount).toHashCode();
    }
}
