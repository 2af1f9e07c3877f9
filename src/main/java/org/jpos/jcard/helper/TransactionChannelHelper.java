/*
 * Classifies a transaction into one channel type from its POS data code and processing code, using
 * prefix checks on the processing code and reading-method and environment flags.
 * getTransactionChannel tries the predicates in a fixed order and returns the first that matches,
 * so a transaction matching several predicates gets the earliest type, and it throws BLException
 * when none matches. The three ISOMsg predicates each read a single CMF field and are not used by
 * getTransactionChannel.
 */
package org.jpos.jcard.helper;

import java.util.List;

import org.jpos.cmf.CMFField;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.PosDataCode;

public class TransactionChannelHelper {

    /**
     * Merchant category codes that isMTT compares, after trimming, against the message's merchant
     * category code.
     */
    private static final List<String> MCC_FOR_MTT = List.of("4111", "4112", "4131");
    private static final String DEFERRED_REASON_CODE = "5206";

    public enum TransactionChannelType {

        ECOMMERCE,
        CHIP_PURCHASE,
        MAGNETIC_STRIPE_PURCHASE,
        ATM_OPERATION,
        ATM_WITHDRAWAL,
        OCT,
        PURCHASE_CONTACTLESS

    }

    public static boolean isRecurrent(ISOMsg m) {
        // An absent field defaults to "", so a missing POS environment yields false instead of
        // failing.
        return "R".equals(CMFField.POS_ENVIRONMENT.get(m, ""));
    }

    public static boolean isMTT(ISOMsg m) {
        return MCC_FOR_MTT.contains(CMFField.CMF_MERCHANT_CATEGORY_CODE.get(m, "").trim());
    }

    public static boolean isDeferred(ISOMsg m) {
        return DEFERRED_REASON_CODE.equals(CMFField.CMF_REASON_CODE.get(m, "").trim());
    }

    public static boolean isATMOperation(PosDataCode pdc) {
        return pdc.hasPosEnvironment(PosDataCode.POSEnvironment.ATM_ON_BANK)
                || pdc.hasPosEnvironment(PosDataCode.POSEnvironment.ATM_OFF_BANK);
    }

    public static boolean isATMExtraction(PosDataCode pdc, String pcode) {
        // Needs both an ATM environment and a processing code starting with "01"; for example,
        // "011000" at an on-bank ATM is a withdrawal.
        return isATMOperation(pdc) && pcode.startsWith("01");
    }

    public static boolean isOCT(String pcode) {
        return pcode.startsWith("26");
    }

    public static boolean isPurchaseChip(PosDataCode pdc, String pcode) {
        return pdc.hasReadingMethod(PosDataCode.ReadingMethod.ICC) && pcode.startsWith("00");
    }

    public static boolean isPurchaseMagnetic(PosDataCode pdc, String pcode) {
        return pdc.hasReadingMethod(PosDataCode.ReadingMethod.MAGNETIC_STRIPE) && pcode.startsWith("00");
    }

    public static boolean isECommerce(PosDataCode pdc) {
        // Manual entry and data-on-file card data count as e-commerce here, not only the
        // e-commerce flag.
        return pdc.isECommerce() || pdc.hasReadingMethod(PosDataCode.ReadingMethod.DATA_ON_FILE) || pdc.isManualEntry();
    }

    public static boolean isPurchaseContactless(PosDataCode pdc, String pcode) {
        return pdc.hasReadingMethod(PosDataCode.ReadingMethod.CONTACTLESS) && pcode.startsWith("00");
    }

    public static TransactionChannelType getTransactionChannel(PosDataCode pdc, String pcode) throws BLException {

        // Order matters: a manual-entry purchase with processing code "00..." becomes ECOMMERCE.
        // The withdrawal check must come before the ATM-operation check, because every withdrawal
        // also passes isATMOperation. pcode must be non-null once a pcode check is reached.
        if (TransactionChannelHelper.isECommerce(pdc))
            return TransactionChannelType.ECOMMERCE;

        if (TransactionChannelHelper.isPurchaseContactless(pdc, pcode))
            return TransactionChannelType.PURCHASE_CONTACTLESS;

        if (TransactionChannelHelper.isPurchaseChip(pdc, pcode))
            return TransactionChannelType.CHIP_PURCHASE;

        if (TransactionChannelHelper.isPurchaseMagnetic(pdc, pcode))
            return TransactionChannelType.MAGNETIC_STRIPE_PURCHASE;

        if (TransactionChannelHelper.isATMExtraction(pdc, pcode))
            return TransactionChannelType.ATM_WITHDRAWAL;

        if (TransactionChannelHelper.isATMOperation(pdc))
            return TransactionChannelType.ATM_OPERATION;

        if (TransactionChannelHelper.isOCT(pcode))
            return TransactionChannelType.OCT;

        // Reached, for example, by a non-ATM, non-e-commerce transaction read by chip with
        // processing code "20...".
        throw new BLException("invalid.txn.channel.type", "Transaction type not found");
    }

}
