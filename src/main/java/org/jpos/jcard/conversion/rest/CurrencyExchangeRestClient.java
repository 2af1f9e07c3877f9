/*
 * Defines one conversion call that turns a request into a conversion result and may throw any
 * exception.
 */
package org.jpos.jcard.conversion.rest;

import org.jpos.jcard.conversion.rest.request.CurrencyConversionRequest;
import org.jpos.jcard.conversion.rest.response.CurrencyConversionDto;

public interface CurrencyExchangeRestClient {

    CurrencyConversionDto convert(CurrencyConversionRequest request) throws Exception;

}
