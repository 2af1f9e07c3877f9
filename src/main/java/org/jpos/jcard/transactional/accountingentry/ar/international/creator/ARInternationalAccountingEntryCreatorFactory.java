/*
 * Static factory that returns the package-private creator class behind its interface. Each call
 * builds a new creator, and that creator looks up its configured accounts at once.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.creator;

import org.jpos.ee.AccountManager;
import org.jpos.jcard.transactional.accountingentry.ar.international.tax.ARConversionFeeCreator;

public final
class ARInternationalAccountingEntryCreatorFactory {
    private
    ARInternationalAccountingEntryCreatorFactory() {}

    public static
    ARInternationalAccountingEntryCreator
    getInstance(final ARConversionFeeCreator feeCreator,
                final AccountManager accountManager)
    {
        return new ARIntAccountingEntryCreator(feeCreator, accountManager);
    }
}
