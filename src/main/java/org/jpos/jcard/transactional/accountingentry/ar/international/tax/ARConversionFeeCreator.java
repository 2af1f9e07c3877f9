/*
 * Contract for turning a currency conversion's taxes into the applied fees to book.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.tax;

import org.jpos.jcard.conversion.CurrencyConversionData;

public interface ARConversionFeeCreator {

    AppliedFees createAppliedFees(CurrencyConversionData conversion) throws ARConversionFeeCreatorException;
}
