/*
 * Turns the tax lines of a currency conversion into applied fees, one per tax, each booked to a
 * general-ledger account found by a system-configuration key. The constructor builds a fixed
 * lookup from tax type to a private method. createAppliedFees walks the conversion's taxes in
 * order, calls the method for each type and collects the results into an AppliedFees. Any
 * unsupported type, or any failure while finding an account or building a fee, surfaces as
 * ARConversionFeeCreatorException.
 */
package org.jpos.jcard.transactional.accountingentry.ar.international.tax;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.jpos.ee.AccountManager;
import org.jpos.ee.MoneyAmount;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.conversion.CurrencyConversionData;
import org.jpos.jcard.conversion.TaxData;
import org.jpos.jcard.conversion.TaxType;

final class ARConversionAppliedFeeCreator implements ARConversionFeeCreator {

    private static final String MSG_EXCEPTION_NOT_SUPPORTED_TAX = "Tax: %s not supported to settle";
    /**
     * Currency code given to every fee amount; the currency on the incoming tax amount is dropped
     * and only its numeric value is kept.
     */
    private static final int ARS_CURRENCY = 32;

    private final AccountManager accountManager;
    /**
     * Immutable map built once per instance; a tax type without an entry here is rejected, not
     * skipped.
     */
    private final Map<TaxType, AppliedFeeCreator> appliedFeeCreators;

    public ARConversionAppliedFeeCreator(final AccountManager accountManager) {
        this.accountManager = accountManager;
        this.appliedFeeCreators = getAppliedFeeCreators();
    }

    private Map<TaxType, AppliedFeeCreator> getAppliedFeeCreators() {
        // Map.of rejects duplicate or null keys when it is built, and its get throws
        // NullPointerException for a null key, so a tax whose type is null fails at the lookup
        // below.
        return Map.of(
                TaxType.AR_LEY_27541, this::ley27541AppliedFeeCreator,
                TaxType.AR_RET_IIBB, this::retIIBBTaxAppliedFeeCreator,
                TaxType.AR_RG_4240, this::rg4240AppliedFeeCreator,
                TaxType.AR_RG_4815, this::rg4815TaxAppliedFeeCreator,
                TaxType.AR_RG_5272, this::rg5272TaxAppliedFeeCreator);
    }

    @Override
    public AppliedFees createAppliedFees(final CurrencyConversionData conversion) throws ARConversionFeeCreatorException {
        Assertion.assertNotNull(conversion, () -> new ARConversionFeeCreatorException("Conversion Data null"));
        // A null or empty tax list yields an AppliedFees with no fees, on which hasFees is false.
        if (CollectionUtils.isEmpty(conversion.getTaxes())) {
            return new AppliedFees(Collections.emptySet());
        }

        // LinkedHashSet keeps fees in the order of the conversion's taxes; whether two fees
        // collapse into one depends on AppliedFee equality.
        final Set<AppliedFee> appliedFees = new LinkedHashSet<>();
        for (final TaxData taxData : conversion.getTaxes()) {
            final AppliedFeeCreator creator = appliedFeeCreators.get(taxData.getType());
            if (creator == null) {
                // One unsupported type aborts the whole call, and fees already built for earlier
                // taxes are discarded.
                throw new ARConversionFeeCreatorException(String.format(MSG_EXCEPTION_NOT_SUPPORTED_TAX, taxData.getType().name()));
            }
            appliedFees.add(creator.createAppliedFee(taxData));
        }
        return new AppliedFees(appliedFees);
    }

    private AppliedFee ley27541AppliedFeeCreator(final TaxData taxData) {
        try {
            return new AppliedFee(accountManager.findFinalAcctBySysConfigKey("GL_LEY_27541_ACCT"),
                    MoneyAmount.of(ARS_CURRENCY, taxData.getAmount().getAmount()), TaxType.AR_LEY_27541.name());
        } catch (final Exception ex) {
            // Any lookup or construction error is rethrown unchecked with the same message and the
            // original as cause; the other four creators follow this pattern with their own
            // configuration key and tax type name.
            throw new ARConversionFeeCreatorException(ex.getMessage(), ex);
        }
    }

    private AppliedFee rg4240AppliedFeeCreator(final TaxData taxData) {
        try {
            return new AppliedFee(accountManager.findFinalAcctBySysConfigKey("GL_RG4240_ACCT"),
                    MoneyAmount.of(ARS_CURRENCY, taxData.getAmount().getAmount()), TaxType.AR_RG_4240.name());
        } catch (final Exception ex) {
            throw new ARConversionFeeCreatorException(ex.getMessage(), ex);
        }
    }

    private AppliedFee rg4815TaxAppliedFeeCreator(final TaxData taxData) {
        try {
            return new AppliedFee(accountManager.findFinalAcctBySysConfigKey("GL_RG4815_ACCT"),
                    MoneyAmount.of(ARS_CURRENCY, taxData.getAmount().getAmount()), TaxType.AR_RG_4815.name());
        } catch (final Exception ex) {
            throw new ARConversionFeeCreatorException(ex.getMessage(), ex);
        }
    }

    private AppliedFee retIIBBTaxAppliedFeeCreator(final TaxData taxData) {
        try {
            return new AppliedFee(accountManager.findFinalAcctBySysConfigKey("GL_RET_IIBB_ACCT"),
                    MoneyAmount.of(ARS_CURRENCY, taxData.getAmount().getAmount()), TaxType.AR_RET_IIBB.name());
        } catch (final Exception ex) {
            throw new ARConversionFeeCreatorException(ex.getMessage(), ex);
        }
    }

    private AppliedFee rg5272TaxAppliedFeeCreator(final TaxData taxData) {
        try {
            return new AppliedFee(accountManager.findFinalAcctBySysConfigKey("GL_RG5272_ACCT"),
                    MoneyAmount.of(ARS_CURRENCY, taxData.getAmount().getAmount()), TaxType.AR_RG_5272.name());
        } catch (final Exception ex) {
            throw new ARConversionFeeCreatorException(ex.getMessage(), ex);
        }
    }
}
