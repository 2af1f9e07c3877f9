/*
 * Per-tax-type strategy that builds one applied fee from a single tax line.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.tax;

import org.jpos.jcard.conversion.TaxData;

@FunctionalInterface
interface AppliedFeeCreator {

    AppliedFee createAppliedFee(TaxData taxData) throws ARConversionFeeCreatorException;
}
