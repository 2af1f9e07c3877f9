/*
 * Fills the response with fixed issuer installment values when the request carries both an
 * installment type and an installment count; otherwise the response is left untouched. Both
 * helpers write into the same RESPONSE message held in the context, so that message must already
 * exist.
 */
package org.jpos.jcard;

import org.jpos.cmf.CMFField;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class GenerateDomesticIssuerInstallments extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        final ISOMsg request = (ISOMsg) ctx.get("REQUEST");
        final ISOMsg response =  (ISOMsg) ctx.get("RESPONSE");
        if (request.hasField(CMFField.INSTALLMENT_TYPE.value())
                &&  request.hasField(CMFField.INSTALLMENT_COUNT.value()) ) {
            setCMFIssuerInstallment(response);
            setCMFInstallmentInquiryResponse(ctx, response);
        }
        return PREPARED | NO_JOIN | READONLY;
    }

    private void setCMFInstallmentInquiryResponse(Context ctx, ISOMsg response) {
        // Apart from the amount, every inquiry field is set to a constant.
        response.set(CMFField.ISSUER_INSTALLMENT_INQUIRY_INSTALLMENTS_RESPONSE.value(), "01");
        if (ctx.hasKey("AMOUNT")) {
            // The amount loses its decimal point by plain text replacement, so 12.50 becomes
            // "1250", with no padding or rescaling.
            response.set(CMFField.ISSUER_INSTALLMENT_INQUIRY_AMOUNT_RESPONSE.value(),
                    ctx.get("AMOUNT").toString().replace(".",""));
        }
        response.set(CMFField.ISSUER_INSTALLMENT_INQUIRY_INTEREST_RATE_RESPONSE.value(), "0");
        response.set(CMFField.ISSUER_INSTALLMENT_INQUIRY_BANK_NAME_RESPONSE.value(), " ");
    }

    private  void setCMFIssuerInstallment(ISOMsg response) {
        // All amounts and rates are set to "000" and the bank name to a single space.
        response.set(CMFField.ISSUER_INSTALLMENT_AMOUNT.value(), "000");
        response.set(CMFField.ISSUER_INSTALLMENT_INTEREST_RATE.value(), "000");
        response.set(CMFField.ISSUER_INSTALLMENT_MONTHLY_INTEREST_RATE.value(), "000");
        response.set(CMFField.ISSUER_INSTALLMENT_BANK_NAME.value(), " ");
        response.set(CMFField.ISSUER_INSTALLMENT_INTEREST_RATE_AMOUNT.value(), "000");
    }
}
