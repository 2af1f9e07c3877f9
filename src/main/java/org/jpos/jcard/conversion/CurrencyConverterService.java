package org.jpos.jcard.conversion;

/**
 * <p>Defines what currency converter should do: defines an amount to convert
 * with target currency.</p>
 *
 */
public interface CurrencyConverterService {

    /**
     * <p>Convert base amount to another currency.</p>
     *
     * @param input the conversion request
     * @return the conversion result
     */
    CurrencyConversionData convert(final CurrencyConversionInput input) throws Exception;
}
