/*
 * Immutable value of six tax attributes: code, regCode, conditionType, conditionValue, amount and
 * group. Jackson builds it from JSON through the annotated constructor, and all six fields define
 * equality, hashing and the string form.
 */
package org.jpos.ee;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

public final class Tax {

    private final String code;

    private final String regCode;

    private final String conditionType;

    private final BigDecimal conditionValue;

    private final BigDecimal amount;

    private final String group;

    /**
     * Jackson maps each named JSON property to its parameter, so property names must match
     * exactly. Properties missing from the JSON arrive as null, and no field is validated.
     */
    @JsonCreator
    public Tax(@JsonProperty("code") final String code, @JsonProperty("regCode") final String regCode, @JsonProperty("conditionType") final String conditionType,
        @JsonProperty("conditionValue") final BigDecimal conditionValue, @JsonProperty("amount") final BigDecimal amount, @JsonProperty("group") final String group) {
        this.code = code;
        this.regCode = regCode;
        this.conditionType = conditionType;
        this.conditionValue = conditionValue;
        this.amount = amount;
        this.group = group;
    }

    public String getCode() {
        return code;
    }

    public String getRegCode() {
        return regCode;
    }

    public String getConditionType() {
        return conditionType;
    }

    public BigDecimal getConditionValue() {
        return conditionValue;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getGroup() {
        return group;
    }

    /**
     * All six fields take part, and BigDecimal compares by equals, so an amount of 5.0 and one of
     * 5.00 make two taxes unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Tax tax = (Tax) o;
        return Objects.equals(code, tax.code) &&
            Objects.equals(regCode, tax.regCode) &&
            Objects.equals(conditionType, tax.conditionType) &&
            Objects.equals(conditionValue, tax.conditionValue) &&
            Objects.equals(amount, tax.amount) &&
            Objects.equals(group, tax.group);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal taxes hash alike and can serve as set
        // members or map keys.
        return Objects.hash(code, regCode, conditionType, conditionValue, amount, group);
    }

    @Override
    public String toString() {
        // Reflection lists each field by name with its value, so a new field shows up without
        // changing this method.
        return ToStringBuilder.reflectionToString(this);
    }
}
