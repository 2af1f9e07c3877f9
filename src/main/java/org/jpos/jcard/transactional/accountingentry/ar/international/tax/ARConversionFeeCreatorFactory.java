/*
 * Static factory that hides the concrete fee creator; each call returns a new instance bound to
 * the given account manager.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.tax;

import org.jpos.ee.AccountManager;

public final class ARConversionFeeCreatorFactory {

    private ARConversionFeeCreatorFactory() {
    }

    public static ARConversionFeeCreator getInstance(final AccountManager accountManager) {
        return new ARConversionAppliedFeeCreator(accountManager);
    }
}
