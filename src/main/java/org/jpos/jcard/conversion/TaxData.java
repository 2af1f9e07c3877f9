package org.jpos.jcard.conversion;

import java.math.BigDecimal;
import java.util.Objects;

import org.jpos.ee.MoneyAmount;
import org.jpos.jcard.Assertion;

/**
 * <p>It represents a set of data related to taxes to be applied to the
 * base amount, considering the target currency</p>
 *
 */
public final class TaxData {
    /**
     * Every field is required. The strings must be non-empty, and amount and conditionValue must
     * be non-zero.
     */
    private final String code;
    private final String regCode;
    private final TaxType type;
    private final String description;
    private final MoneyAmount amount;
    private final String condition;
    private final BigDecimal conditionValue;

    /**
     * Builds an instance of {@link TaxData}
     *
     * @param code            a unique identifier for the tax
     * @param regCode         regional code for the tax
     * @param type            tax type
     * @param description     tax description
     * @param amount          the tax amount
     * @param condition       condition used to apply taxes
     * @param conditionValue  condition value, compared to a defined value
     *                        condition in input, determine if taxes apply
     */
    public TaxData(
            final String code,
            final String regCode,
            final String type,
            final String description,
            final MoneyAmount amount,
            final String condition,
            final BigDecimal conditionValue
    ) {
       // The type string is resolved before any other field is checked. A blank or unknown code
       // therefore fails in TaxType with its own message.
       this(code, regCode, TaxType.resolveTaxType(type), description, amount, condition, conditionValue);
    }

    /**
     * Builds an instance of {@link TaxData}
     *
     * @param code            a unique identifier for the tax
     * @param regCode         regional code for the tax
     * @param type            tax type
     * @param description     tax description
     * @param amount          the tax amount
     * @param condition       condition used to apply taxes
     * @param conditionValue  condition value, compared to a defined value
     *                        condition in input, determine if taxes apply
     */
    public TaxData(
            final String code,
            final String regCode,
            final TaxType type,
            final String description,
            final MoneyAmount amount,
            final String condition,
            final BigDecimal conditionValue
    ) {
        // Values are validated before assignment, so no instance exists with an invalid field.
        this.validateData(code, regCode, type, description, amount, condition, conditionValue);
        this.code = code;
        this.regCode = regCode;
        this.type = type;
        this.description = description;
        this.amount = amount;
        this.condition = condition;
        this.conditionValue = conditionValue;
    }

    /**
     * @return tax unique identifier
     */
    public String getCode() {
        return this.code;
    }

    /**
     * @return tax regional code
     */
    public String getRegCode() {
        return regCode;
    }

    /**
     * @return tax type
     */
    public TaxType getType() {
        return this.type;
    }

    /**
     * @return tax description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * @return tax amount
     */
    public MoneyAmount getAmount() {
        return this.amount;
    }

    /**
     * @return tax apply condition
     */
    public String getCondition() {
        return this.condition;
    }

    /**
     * @return tax apply condition value
     */
    public BigDecimal getConditionValue() {
        return this.conditionValue;
    }

    private void validateData(
            final String code,
            final String regCode,
            final TaxType type,
            final String description,
            final MoneyAmount amount,
            final String condition,
            final BigDecimal conditionValue
    ) {
        // The first failing check decides which message the caller sees.
        this.validateCode(code);
        this.validateRegCode(regCode);
        this.validateType(type);
        this.validateDescription(description);
        this.validateAmount(amount);
        this.validateCondition(condition);
        this.validateConditionValue(conditionValue);
    }

    private void validateCode(final String code) {
        // Empty strings are rejected as well as null.
        Assertion.assertNotNullOrEmpty(code, () -> new IllegalArgumentException("tax code cannot be empty/null"));
    }

    private void validateRegCode(final String regCode) {
        Assertion.assertNotNullOrEmpty(regCode, () -> new IllegalArgumentException("tax regional code cannot be empty/null"));
    }

    private void validateType(final TaxType type) {
        Assertion.assertNotNull(type, () -> new IllegalArgumentException("tax type cannot be null"));
    }

    private void validateDescription(final String description) {
        Assertion.assertNotNullOrEmpty(description, () -> new IllegalArgumentException("tax description cannot be empty/null"));
    }

    private void validateAmount(final MoneyAmount amount) {
        // The null check must come first, because the next line calls getAmount on the value.
        Assertion.assertNotNull(amount, () -> new IllegalArgumentException("tax amount cannot be null"));
        Assertion.assertNotZero(amount.getAmount(), () -> new IllegalArgumentException("tax amount cannot be zero"));
    }

    private void validateCondition(final String condition) {
        Assertion.assertNotNullOrEmpty(condition, () -> new IllegalArgumentException("tax condition cannot be empty/null"));
    }

    private void validateConditionValue(final BigDecimal conditionValue) {
        // A zero condition value is rejected along with null.
        Assertion.assertNotNullNorZero(conditionValue, () -> new IllegalArgumentException("tax condition amount cannot be zero/null"));
    }

    /**
     * Only type, code, regCode and amount take part in equality. Taxes that differ only in
     * description, condition or conditionValue are equal, and a Set keeps just one of them.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TaxData taxData = (TaxData) o;
        return type == taxData.type && Objects.equals(code, taxData.code) && Objects.equals(regCode, taxData.regCode)
                && Objects.equals(amount, taxData.amount);
    }

    /**
     * Hashes the same four fields as equals to keep the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(type, code, regCode, amount);
    }
}
