/*
 * Converts currency conversion results to and from JSON through the CurrencyConversion entity.
 * serialize maps the data object with mapConversion and then writes it. deserialize returns the
 * entity, not the data type.
 */
package org.jpos.jcard.helper;

import java.util.stream.Collectors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.jpos.ee.CurrencyConversion;
import org.jpos.ee.MoneyAmount;
import org.jpos.ee.Tax;
import org.jpos.jcard.conversion.CurrencyConversionData;

/**
 * JSON form of a currency conversion, as kept in the TranLog
 */
public final class JsonCurrencyConversionParser {
    /**
     * A single mapper serves all calls; Jackson's ObjectMapper is thread-safe for reads and writes
     * once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonCurrencyConversionParser() { }

    public static String serialize(CurrencyConversionData conversion) throws JsonProcessingException {
        return MAPPER.writeValueAsString(mapConversion(conversion));
    }

    public static CurrencyConversion deserialize(String json) throws JsonProcessingException {
        return MAPPER.readValue(json, CurrencyConversion.class);
    }

    public static CurrencyConversion mapConversion(CurrencyConversionData c) {
        MoneyAmount taxBase = c.getTaxBaseAmount();
        // Currencies are stored as numeric code strings. A missing tax base becomes null, but the
        // amount to convert, the base amount and the total amount must be present. Taxes go into a
        // Set, so their order is lost and taxes that are equal as Tax objects collapse into one.
        return new CurrencyConversion(
            c.getAmountToConvert().getCurrency().getNumericCodeAsString(),
            c.getConversionBaseAmount().getCurrency().getNumericCodeAsString(),
            c.getAmountToConvert().getAmount(),
            c.getConversionBaseAmount().getAmount(),
            taxBase != null ? taxBase.getAmount() : null,
            c.getIssuerExchangeRate(),
            c.getTaxesExchangeRate(),
            c.getTaxes().stream().map(t -> new Tax(t.getCode(), t.getRegCode(), t.getCondition(),
                t.getConditionValue(), t.getAmount().getAmount(), t.getType().getCode())).collect(Collectors.toSet()),
            c.getConversionTotalAmount().getAmount());
    }
}
