/*
 * Immutable value holding the result of converting an amount from one currency to another. It
 * carries the amount, base and tax base amounts, issuer and tax rates, a set of taxes and a total.
 * Jackson builds it through the annotated constructor, and equals, hashCode and toString cover
 * every field. Nothing here computes or checks the figures; the constructor stores what it is
 * given.
 */
package org.jpos.ee;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;

public final class CurrencyConversion {

    /**
     * Written into every instance and never read from JSON, so changing it makes objects built
     * before and after the change unequal.
     */
    private static final String VERSION = "1";

    private final String version;
    private final String from;
    private final String to;
    private final BigDecimal amount;
    private final BigDecimal baseAmount;
    private final BigDecimal taxBaseAmount;
    private final BigDecimal issuerRate;
    private final BigDecimal taxesRate;
    private final Set<Tax> taxes;
    private final BigDecimal totalAmount;

    /**
     * The tax base is bound to the JSON key taxbaseAmount with a lower-case b, unlike the field
     * and getter; the other keys match their field names, and version is never passed in.
     */
    @JsonCreator
    public CurrencyConversion(@JsonProperty("from") String from,
                              @JsonProperty("to") String to,
                              @JsonProperty("amount") BigDecimal amount,
                              @JsonProperty("baseAmount") BigDecimal baseAmount,
                              @JsonProperty("taxbaseAmount") BigDecimal taxBaseAmount,
                              @JsonProperty("issuerRate") BigDecimal issuerRate,
                              @JsonProperty("taxesRate") BigDecimal taxesRate,
                              @JsonProperty("taxes") Set<Tax> taxes,
                              @JsonProperty("totalAmount") BigDecimal totalAmount) {
        this.version = VERSION;
        this.from = from;
        this.to = to;
        this.amount = amount;
        this.taxBaseAmount = taxBaseAmount;
        this.baseAmount = baseAmount;
        this.issuerRate = issuerRate;
        this.taxesRate = taxesRate;
        // The set is stored as given, not copied, so a caller who keeps it can still change what
        // getTaxes returns and alter equals and hashCode.
        this.taxes = taxes;
        this.totalAmount = totalAmount;
    }

    public String getVersion() { return version; }

    public String getFrom() { return from; }

    public String getTo() { return to; }

    public BigDecimal getAmount() { return amount; }

    public BigDecimal getBaseAmount() { return baseAmount; }

    public BigDecimal getIssuerRate() { return issuerRate; }

    public BigDecimal getTaxesRate() { return taxesRate; }

    public Set<Tax> getTaxes() { return taxes; }

    public BigDecimal getTotalAmount() { return totalAmount; }

    public BigDecimal getTaxBaseAmount() { return taxBaseAmount; }

    /**
     * Compares all ten fields, including version; BigDecimal.equals also compares scale, so
     * amounts of 1.0 and 1.00 make two conversions unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurrencyConversion that = (CurrencyConversion) o;
        return Objects.equals(version, that.version) &&
                Objects.equals(from, that.from) &&
                Objects.equals(to, that.to) &&
                Objects.equals(amount, that.amount) &&
                Objects.equals(baseAmount, that.baseAmount) &&
                Objects.equals(taxBaseAmount, that.taxBaseAmount) &&
                Objects.equals(issuerRate, that.issuerRate) &&
                Objects.equals(taxesRate, that.taxesRate) &&
                Objects.equals(taxes, that.taxes) &&
                Objects.equals(totalAmount, that.totalAmount);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Objects.hash(version, from, to, amount, baseAmount, taxBaseAmount, issuerRate, taxesRate, taxes, totalAmount);
    }

    @Override
    public String toString() {
        // Prints every field by reflection, so new fields appear without edits here.
        return ToStringBuilder.reflectionToString(this);
    }
}
