/*
 * Rejects a transaction when its card verification result, read from the context, is missing or
 * did not pass. The POS data code picks the check: card-not-present transactions are judged on
 * CHECK_CVV2_RESULT and EMV transactions on CHECK_ICC_RESULT. Null, NOT_FOUND, FAILED and
 * UNREALIZED each raise a BLException with its own result code. A configuration flag can let
 * e-commerce transactions through without CVV2 success. Card-present, non-EMV transactions are not
 * checked.
 */
package org.jpos.jcard;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.PosDataCode;
import org.jpos.jcard.sm.ValidationResult;
import org.jpos.transaction.Context;

public class CheckComplianceValidations extends JCardTxnSupport {

    /**
     * Read from check_cvv2_for_ecommerce and defaults to true; when false, an e-commerce
     * transaction without SUCCESS is only logged and not rejected.
     */
    private boolean checkCvv2ForEcommerceTransactions;

    @Override
    protected int doPrepare(long id, Context ctx) throws BLException {
        PosDataCode pdc = (PosDataCode) ctx.get("POS_DATA_CODE");

        // POS_DATA_CODE must already be in the context. Card-not-present wins, so the EMV flag is
        // only looked at for card-present transactions.
        if (pdc.isCardNotPresent()) {
            checkCVV2Validation(ctx);
        } else if (pdc.isEMV()) {
            checkEMVValidation(ctx);
        }

        // Marked READONLY because this participant only reads the context and never adds to it.
        return PREPARED | NO_JOIN | READONLY;
    }

    private void checkCVV2Validation(Context ctx) throws BLException {
        PosDataCode pdc = (PosDataCode) ctx.get("POS_DATA_CODE");
        Object result = ctx.get("CHECK_CVV2_RESULT");

        // si el resultado no es exitoso, es una transaccion de ecommerce y la validacion CVV2 esta desactivada
        if (result != ValidationResult.SUCCESS &&
            pdc.hasPosEnvironment(PosDataCode.POSEnvironment.E_COMMERCE) &&
            !checkCvv2ForEcommerceTransactions) {
            ctx.log("CVV2 Validation disabled for ecommerce transaction, result is " + result);
            return;
        }

        // Runs only after the e-commerce bypass, so a null result for a CNP transaction outside
        // that bypass becomes cvv2.omitted.
        if (result == null || result == ValidationResult.NOT_FOUND) {
            throw new BLException("cvv2.omitted", "CVV2 not received");
        }

        if (result == ValidationResult.FAILED) {
            throw new BLException("cvv2.invalid", "Invalid CVV2");
        }

        if (result == ValidationResult.UNREALIZED) {
            throw new BLException("cvv2.not.validate", "CVV2 no se pudo validar");
        }
    }

    private void checkEMVValidation(Context ctx) throws BLException {
        ISOMsg m = (ISOMsg) ctx.get("REQUEST");
        // A voucher (processing code starting with "20") without chip data in field 55 skips the
        // ICC checks entirely.
        if (isVoucher(ctx) && !m.hasField(55)) {
            return;
        }
        Object result = ctx.get("CHECK_ICC_RESULT");
        if (result == null || result == ValidationResult.NOT_FOUND) {
            throw new BLException("icc.omitted", "ICC not receive");
        }

        if (result == ValidationResult.FAILED) {
            throw new BLException("icc.invalid", "Invalid ICC");
        }

        if (result == ValidationResult.UNREALIZED) {
            throw new BLException("icc.not.validate", "ICC no se pudo validar");
        }
    }

    private boolean isVoucher(Context ctx) {
        String pcode = (String)ctx.get("PCODE");
        // Assumes PCODE was put in the context earlier; a missing value would throw here.
        return pcode.startsWith("20");
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        checkCvv2ForEcommerceTransactions = cfg.getBoolean("check_cvv2_for_ecommerce", true);
    }
}
