/*
 * Immutable description of one tax entry in a conversion response, built from JSON through an
 * annotated constructor. It carries a tax code, a registration code, a description, an amount, a
 * condition object and a group. Two entries are equal only when all six fields match.
 */
package org.jpos.jcard.conversion.rest.response;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Unknown JSON properties are skipped, so extra fields from the service are dropped silently.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class TaxDto {

    private final String code;
    private final String regCode;
    private final String description;
    private final BigDecimal amount;
    private final TaxConditionDto condition;
    private final String group;


    /**
     * Absent JSON keys arrive as null; nothing here rejects a missing amount or code.
     */
    @JsonCreator
    public TaxDto(
            @JsonProperty("tax_code") String code,
            @JsonProperty("reg_code") String regCode,
            @JsonProperty("description") String description,
            @JsonProperty("amount") BigDecimal amount,
            @JsonProperty("condition") TaxConditionDto condition,
            @JsonProperty("group") String group
    ) {
        this.code = code;
        this.regCode = regCode;
        this.description = description;
        this.amount = amount;
        this.condition = condition;
        this.group = group;
    }

    public String getCode() {
        return code;
    }

    public String getRegCode() {
        return regCode;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public TaxConditionDto getCondition() {
        return condition;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaxDto taxDto = (TaxDto) o;
        // Objects.equals makes each comparison null-safe. Equality of condition depends on
        // TaxConditionDto.equals, and amount is scale-sensitive.
        return Objects.equals(code, taxDto.code) && Objects.equals(regCode, taxDto.regCode) && Objects.equals(description, taxDto.description) && Objects.equals(amount, taxDto.amount) && Objects.equals(condition, taxDto.condition) && Objects.equals(group, taxDto.group);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, regCode, description, amount, condition, group);
    }
}
