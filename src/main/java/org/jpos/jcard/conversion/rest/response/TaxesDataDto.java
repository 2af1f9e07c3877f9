/*
 * Immutable root of a conversion response's taxes data, filled by Jackson: the converted base and
 * the list of taxes. Unknown properties are ignored and absent ones stay null.
 */
package org.jpos.jcard.conversion.rest.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class TaxesDataDto {

    private final ConversionBaseDto base;
    private final List<TaxDto> taxes;

    @JsonCreator
    public TaxesDataDto(
            @JsonProperty("base") ConversionBaseDto base,
            @JsonProperty("taxes") List<TaxDto> taxes
    ) {
        this.base = base;
        // The list is stored as passed, so the getter returns that same list and changes made
        // through it show here.
        this.taxes = taxes;
    }

    public ConversionBaseDto getBase() {
        return base;
    }

    public List<TaxDto> getTaxes() {
        return taxes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaxesDataDto that = (TaxesDataDto) o;
        // Equality goes through ConversionBaseDto.equals and List.equals, so the taxes must match
        // in order.
        return Objects.equals(base, that.base) && Objects.equals(taxes, that.taxes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, taxes);
    }
}
