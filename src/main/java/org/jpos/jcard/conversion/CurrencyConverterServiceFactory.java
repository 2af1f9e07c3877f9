/*
 * Builds a currency converter from the current global environment. One wrapped environment feeds
 * both the issuer configuration and the REST client, and each call creates new instances of all
 * three objects.
 */
package org.jpos.jcard.conversion;

import org.jpos.core.ConfigurationException;
import org.jpos.core.Environment;
import org.jpos.jcard.conversion.rest.JAXRSCurrencyExchangeRestClient;
import org.jpos.jcard.helper.IssuerConfigurations;
import org.jpos.wrapper.EnvironmentWrapper;

/**
 * <p>Factory to build {@link CurrencyConverterService} instances.</p>
 *
 */
public final class CurrencyConverterServiceFactory {
    private CurrencyConverterServiceFactory() { }

    /**
     * @return a new {@link CurrencyConverterService} instance.
     */
    public static CurrencyConverterService get() throws ConfigurationException {
        EnvironmentWrapper environment = new EnvironmentWrapper(Environment.getEnvironment());
        // The same configuration object goes to both the client and the service, so both read one
        // set of settings.
        IssuerConfigurations issuerConfig = new IssuerConfigurations(environment);
        return new DefaultCurrencyConverterService(
                new JAXRSCurrencyExchangeRestClient(environment, issuerConfig),
                issuerConfig
        );
    }
}
