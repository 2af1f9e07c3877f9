/*
 * Converts an amount by turning a CurrencyConversionInput into a REST request, sending it through
 * the injected client, and mapping the returned DTO into a validated CurrencyConversionData.
 * convert runs consumeService first and then createCurrencyResult. Small helpers read the optional
 * tax fields and format the optional date. The only state is the client and the issuer
 * configuration, both fixed at construction.
 */
package org.jpos.jcard.conversion;

import java.math.BigDecimal;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jpos.ee.MoneyAmount;
import org.jpos.jcard.conversion.rest.CurrencyExchangeRestClient;
import org.jpos.jcard.conversion.rest.request.CurrencyConversionRequest;
import org.jpos.jcard.conversion.rest.response.CurrencyConversionDto;
import org.jpos.jcard.conversion.rest.response.TaxDto;
import org.jpos.jcard.conversion.rest.response.TaxesDataDto;
import org.jpos.jcard.exception.InvalidServiceResponse;
import org.jpos.jcard.helper.IssuerConfigurations;

/**
 * <p>This type represents the default {@link CurrencyConverterService}
 * implementation to convert amount among different currencies.</p>
 *
 */
public final class DefaultCurrencyConverterService implements CurrencyConverterService {
    /**
     * Produces a local date-time with no zone or offset suffix, so the UTC step in
     * getConversionDate alone fixes which instant the text means.
     */
    private static final DateTimeFormatter CONVERSION_DATE_TIME_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    private final CurrencyExchangeRestClient restClient;
    private final IssuerConfigurations issuerConfigurations;

    /**
     * Builds a new instance
     * @param restClient the REST api client used to perform conversion request.
     * @param issuerConfigurations the issuer configuration
     */
    public DefaultCurrencyConverterService(
            final CurrencyExchangeRestClient restClient,
            final IssuerConfigurations issuerConfigurations
    ) {
        this.restClient = restClient;
        this.issuerConfigurations = issuerConfigurations;
    }

    @Override
    public CurrencyConversionData convert(final CurrencyConversionInput input) throws Exception {
        // Checked here because consumeService dereferences input right away.
        if (input == null) {
            throw new IllegalArgumentException("Currency conversion input cannot be null");
        }
        CurrencyConversionDto response = this.consumeService(input);
        return this.createCurrencyResult(input, response);
    }

    private CurrencyConversionDto consumeService(final CurrencyConversionInput input) throws Exception {
        // Null when the input has no date; the null is passed into the request as it is.
        String conversionDateString = this.getConversionDate(input.getConversionDate());
        // Argument order follows the request constructor: base currency code, base amount, target
        // code, merchant, retainer flag, country, state, date, tax flag.
        CurrencyConversionRequest request = new CurrencyConversionRequest(
                input.getBase().getCurrency().getCurrencyCode(),
                input.getBase().getAmount(),
                input.getTarget().getCurrencyCode(),
                input.getMerchant(),
                this.isRetainer(input),
                input.getCountry(),
                input.getState(),
                conversionDateString,
                input.getApplyTaxes()
        );
        // Exceptions from the client propagate from convert unwrapped, unlike mapping failures
        // below.
        return this.restClient.convert(request);
    }

    private CurrencyConversionData createCurrencyResult(
            final CurrencyConversionInput input,
            final CurrencyConversionDto response
    ) throws InvalidServiceResponse {
        // Any failure while mapping, such as a validation IllegalArgumentException from
        // CurrencyConversionData or TaxData or a null pointer from a missing response part,
        // becomes InvalidServiceResponse carrying only the original message.
        try {
            // Tax base amount and tax rate stay null when the response has no taxes base; the data
            // constructor accepts null for both.
            return new CurrencyConversionData(
                input.getBase(),
                input.getTarget(),
                response.getBase().getAmount(),
                this.getTaxBaseAmount(response.getTaxesData()),
                response.getBase().getRate(),
                this.getTaxRate(response.getTaxesData()),
                this.getTaxesFromResponse(response, input.getTarget()),
                response.getTotalAmount()
            );
        } catch (Exception ex) {
            throw new InvalidServiceResponse(
                "currency conversion response - " + ex.getMessage()
            );
        }
    }

    private Set<TaxData> getTaxesFromResponse(final CurrencyConversionDto response, final Currency currency) {
        // With no taxes data the result holds no taxes and the tax fields above are null.
        if (response.getTaxesData() == null) {
            return Collections.emptySet();
        }
        // Each TaxDto becomes a TaxData; entries equal by type, code, regional code and amount
        // collapse into one.
        return response.getTaxesData().getTaxes().stream()
                .map(i -> this.getTaxFromResponse(i, currency))
                .collect(Collectors.toSet());
    }

    private TaxData getTaxFromResponse(final TaxDto taxDto, final Currency currency) {
        // The tax amount is tagged with the target currency, and the DTO group is resolved to a
        // TaxType inside TaxData, so an unknown group fails the whole mapping.
        return new TaxData(
                taxDto.getCode(),
                taxDto.getRegCode(),
                taxDto.getGroup(),
                taxDto.getDescription(),
                MoneyAmount.of(currency, taxDto.getAmount()),
                taxDto.getCondition().getType(),
                taxDto.getCondition().getValue()
        );
    }

    /**
     * Reads the same taxes base as getTaxBaseAmount, so the rate and the base amount are either
     * both present or both null.
     */
    private BigDecimal getTaxRate(TaxesDataDto taxesDataDto) {
        if (taxesDataDto != null && taxesDataDto.getBase() != null) {
            return taxesDataDto.getBase().getRate();
        }
        return null;
    }

    private BigDecimal getTaxBaseAmount(TaxesDataDto taxesDataDto) {
        if (taxesDataDto != null && taxesDataDto.getBase() != null) {
            return taxesDataDto.getBase().getAmount();
        }
        return null;
    }

    private String getConversionDate(final Optional<Date> date) {
        // Shifts the instant to UTC before dropping the offset. For example, 23:30 at offset
        // -03:00 becomes 02:30 on the next day.
        return date.map(
                d -> CONVERSION_DATE_TIME_FORMATTER.format(d.toInstant().atOffset(ZoneOffset.UTC).toLocalDateTime())
        ).orElse(null);
    }

    private boolean isRetainer(final CurrencyConversionInput input) {
        // True only when the input state is in the configured retainer states.
        return this.issuerConfigurations.getRetainerStates().contains(input.getState());
    }
}
