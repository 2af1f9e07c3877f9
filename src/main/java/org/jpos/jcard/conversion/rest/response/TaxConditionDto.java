/*
 * Immutable pair, filled by Jackson, of a tax condition's type and numeric value from a conversion
 * response. Unknown properties are ignored and absent ones stay null.
 */
package org.jpos.jcard.conversion.rest.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class TaxConditionDto {

    private final String type;
    private final BigDecimal value;

    @JsonCreator
    public TaxConditionDto(
            @JsonProperty("type") String type,
            @JsonProperty("value") BigDecimal value
    ) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaxConditionDto that = (TaxConditionDto) o;
        // The type compares case-sensitively. The value goes through BigDecimal.equals, which
        // counts scale, so 10 and 10.00 make the objects unequal.
        return Objects.equals(type, that.type) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }
}
