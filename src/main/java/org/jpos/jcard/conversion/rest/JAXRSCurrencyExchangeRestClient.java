/*
 * Calls a remote currency exchange service over HTTP, using a JAX-RS client built once in the
 * constructor and reused by every conversion. convert builds the URL from four configured
 * properties and adds the request's fields as query parameters. It then sends a JSON GET with an
 * issuer header and maps the response body onto CurrencyConversionDto. A failed configuration
 * lookup inside convert raises an alert and is rethrown unchecked, while failures of the HTTP call
 * itself are not caught and propagate unchanged.
 */
package org.jpos.jcard.conversion.rest;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.jpos.core.ConfigurationException;
import org.jpos.jcard.conversion.rest.request.CurrencyConversionRequest;
import org.jpos.jcard.conversion.rest.response.CurrencyConversionDto;
import org.jpos.jcard.helper.IssuerConfigurations;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.notification.helper.ELKNotificationHelper;
import org.jpos.wrapper.EnvironmentWrapper;

public final class JAXRSCurrencyExchangeRestClient implements CurrencyExchangeRestClient {

    /**
     * Property keys in placeholder form, each resolved through environmentWrapper.findProperty
     * when needed.
     */
    private static final String KEY_ENDPOINT_SERVICE = "${url-service.currency-exchange.conversion}";
    private static final String KEY_ENDPOINT_CONNECTION_TIMEOUT = "${currency-exchange.conversion.connection-timeout}";
    private static final String KEY_ENDPOINT_READ_TIMEOUT = "${currency-exchange.conversion.read-timeout}";
    private static final String KEY_BASE_PATH_SERVICE = "${url-service.currency-exchange.basePath}";
    private static final String KEY_HOST_SERVICE = "${url-service.currency-exchange.host}";
    private static final String KEY_PORT_SERVICE = "${url-service.currency-exchange.port}";
    private static final String KEY_HEADER_PRISMA_ISSUER_NAME = "${prisma-api.header.issuer}";
    /**
     * Query parameter names sent to the service, added in the order the convert method calls them.
     */
    private static final String BASE_QUERY_PARAM_NAME = "base";
    private static final String AMOUNT_QUERY_PARAM_NAME = "amount";
    private static final String TARGET_QUERY_PARAM_NAME = "target";
    private static final String STATE_QUERY_PARAM_NAME = "state";
    private static final String COUNTRY_QUERY_PARAM_NAME = "country";
    private static final String DATE_QUERY_PARAM_NAME = "starts";
    private static final String IS_RETAINER_QUERY_PARAM_NAME = "is_retainer";
    private static final String MERCHANT_QUERY_PARAM_NAME = "merchant";
    private static final String APPLY_TAXES_QUERY_PARAM_NAME = "apply_taxes";

    private final EnvironmentWrapper environmentWrapper;
    private final IssuerConfigurations issuerConfigurations;
    /**
     * Built by createClient during construction, so the timeout properties are read once and later
     * changes need a new instance.
     */
    private final Client client;

    public JAXRSCurrencyExchangeRestClient(
            EnvironmentWrapper environmentWrapper,
            IssuerConfigurations issuerConfigurations
    ) throws ConfigurationException {
        this.environmentWrapper = environmentWrapper;
        this.issuerConfigurations = issuerConfigurations;
        // Must run after environmentWrapper is assigned, because createClient reads the timeouts
        // through it; a failed lookup makes the constructor throw ConfigurationException.
        this.client = createClient();
    }

    /**
     * Unlike the interface, declares no checked exception, so configuration failures surface only
     * as RuntimeException wrapping the ConfigurationException.
     */
    @Override
    public CurrencyConversionDto convert(CurrencyConversionRequest request) {
        // Starts as null but is always set before the second block, since the catch below
        // rethrows.
        WebTarget target = null;
        try {
            // Under JAX-RS, passing a single null value removes that parameter, so null request
            // fields send no parameter; for example from "USD", amount 10.50 and to "EUR" give
            // base=USD&amount=10.50&target=EUR, followed by the other fields.
            target = client.target(getUrl())
                    .queryParam(BASE_QUERY_PARAM_NAME, request.getFrom())
                    .queryParam(AMOUNT_QUERY_PARAM_NAME, request.getAmount())
                    .queryParam(TARGET_QUERY_PARAM_NAME, request.getTo())
                    .queryParam(COUNTRY_QUERY_PARAM_NAME, request.getCountry())
                    .queryParam(IS_RETAINER_QUERY_PARAM_NAME, request.isRetainer())
                    .queryParam(MERCHANT_QUERY_PARAM_NAME, request.getMerchant())
                    .queryParam(STATE_QUERY_PARAM_NAME, request.getState())
                    .queryParam(APPLY_TAXES_QUERY_PARAM_NAME, request.getApplyTaxes());
        } catch (ConfigurationException e) {
            // Alert code J03005 marks a failed URL lookup, as opposed to J03006 for the header
            // stage.
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03005, e.getMessage()));
            throw new RuntimeException(e);
        }

        try {
            // StringUtils.isBlank is true for null, empty and whitespace-only text, so such dates
            // omit the starts parameter entirely rather than sending an empty value.
            if (!StringUtils.isBlank(request.getConversionDate())) {
                target = target.queryParam(DATE_QUERY_PARAM_NAME, request.getConversionDate());
            }
            // Both the header name and the header value are looked up on every call. The body is
            // deserialized into CurrencyConversionDto by whatever JSON provider the client has.
            return target
                    .request(MediaType.APPLICATION_JSON)
                    .header(getNameHeaderIssuer(), issuerConfigurations.getIssuerName())
                    .get(CurrencyConversionDto.class);
        } catch (ConfigurationException e) {
            // Raised for a configuration lookup failing in this block, such as the issuer header
            // name.
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03006, e.getMessage()));
            throw new RuntimeException(e);
        }
    }

    private String getUrl() throws ConfigurationException {
        return String.join("",
                environmentWrapper.findProperty(KEY_HOST_SERVICE),
                ":",
                environmentWrapper.findProperty(KEY_PORT_SERVICE),
                environmentWrapper.findProperty(KEY_BASE_PATH_SERVICE),
                environmentWrapper.findProperty(KEY_ENDPOINT_SERVICE)
        );
    }

    private String getNameHeaderIssuer() throws ConfigurationException {
        return environmentWrapper.findProperty(KEY_HEADER_PRISMA_ISSUER_NAME);
    }

    /**
     * Jersey interprets CONNECT_TIMEOUT and READ_TIMEOUT as milliseconds; the values are passed
     * exactly as the configuration returns them.
     */
    private Client createClient() throws ConfigurationException {
        ClientConfig configuration = new ClientConfig();
        configuration.property(
                ClientProperties.CONNECT_TIMEOUT,
                environmentWrapper.findProperty(KEY_ENDPOINT_CONNECTION_TIMEOUT));
        configuration.property(
                ClientProperties.READ_TIMEOUT,
                environmentWrapper.findProperty(KEY_ENDPOINT_READ_TIMEOUT));
        return ClientBuilder.newClient(configuration);
    }
}
