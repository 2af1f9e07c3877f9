/*
 * Builds the message forwarded to the external system of record from the incoming REQUEST and
 * stores it as DS_REQUEST, with the destination "ds-external-sor". The request is cloned and
 * stripped of card-sensitive fields. It is then filled in fixed order with converted amounts,
 * transaction identifiers, tax fees, card details and validation results. It reads CARD, TRANLOG,
 * ORIGINAL_TRANLOG, CONVERSION, TRANSACTION_BORDER and the CHECK_*_RESULT entries from the
 * context. TRANLOG must already carry an external SOR transaction id, such as the one
 * GenerateUniqueTxnId sets, because buildInfo calls toString on it. Any failure while building
 * records a J04009 alert and is rethrown.
 */
package org.jpos.jcard.esor;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.jpos.cmf.AmountLocalFee;
import org.jpos.cmf.AmountLocalFeesWraper;
import org.jpos.cmf.CMFAmount;
import org.jpos.cmf.CMFField;
import org.jpos.cmf.ExchangeRate;
import org.jpos.cmf.FeeType;
import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.CurrencyConversion;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.conversion.CurrencyConversionData;
import org.jpos.jcard.helper.JsonCurrencyConversionParser;
import org.jpos.jcard.sm.ValidationResult;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.transaction.Context;
import org.jpos.transaction.ContextConstants;

public class PrepareExternalSORRequest extends JCardTxnSupport {

    /**
     * Dotted path for subfield 40 of field 113, copied from the original request into the
     * forwarded one.
     */
    static final String TRACE_ID_PATH = "113.40";

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        // Set before the try block, so the destination is in the context even when building the
        // request fails.
        ctx.put(ContextConstants.DESTINATION.toString(), "ds-external-sor");
        ISOMsg request = (ISOMsg) ctx.get("REQUEST");
        // Every change below is made on the clone, so the REQUEST seen by later participants keeps
        // its own fields.
        ISOMsg dsRequest = (ISOMsg) request.clone();
        try {
            // strip expiration, track data, PIN block and ICC data before forwarding
            dsRequest.unset(new int[] { 14, 35, 45, 52, 55 });
            // The brand's billing amount, its rate and the replacement billing amount are removed
            // here. buildAmounts rebuilds them from the issuer's conversion, so intra-country
            // requests carry none of them.
            dsRequest.unset(new String[] {
                CMFField.CMF_CARDHOLDER_BILLING_AMOUNT.value(),
                CMFField.CMF_CARDHOLDER_BILLING_EXCHANGE_RATE.value(),
                CMFField.CMF_REPLACEMENT_CARDHOLDER_BILLING_AMOUNT.value(),
            });
            dsRequest.set(TRACE_ID_PATH, request.getString(TRACE_ID_PATH));
            Card card = (Card) ctx.get("CARD");
            TranLog tg = (TranLog) ctx.get("TRANLOG");
            TranLog otg = (TranLog) ctx.get("ORIGINAL_TRANLOG");
            CurrencyConversionData conversion = (CurrencyConversionData) ctx.get("CONVERSION"); 
            // Order matters: buildFees runs after buildAmounts and overwrites the taxable exchange
            // rate when CONVERSION is present. The conversion's taxes exchange rate therefore wins
            // over the rate written by buildAmounts.
            buildAmounts(dsRequest, request, (String) ctx.get("TRANSACTION_BORDER"), conversion, otg);
            buildInfo(dsRequest, tg, otg, (String) ctx.get("TRANSACTION_BORDER"));
            buildFees(dsRequest, conversion);
            buildCardInfo(dsRequest, card);
            buildValidationInfo(dsRequest, ctx);
            ctx.put("DS_REQUEST", dsRequest);
            return PREPARED | NO_JOIN;
        } catch (Exception e) {
            // The alert carries the exception message, and the exception is rethrown so the
            // failure still propagates.
            ctx.put("ALERT", new Alert(this.getClass().getName(), AlertCode.J04009, e.getMessage()));
            throw e;
        }
    }

    /**
     * Intra-country transactions get no amount fields. Otherwise the conversion comes from the
     * current CONVERSION, or from the original tranlog's stored conversion when there is none, and
     * must exist. All written amounts use the conversion's destination ("to") currency, parsed as
     * a numeric code.
     */
    private void buildAmounts(ISOMsg dsRequest, ISOMsg brandRequest, String border,
            CurrencyConversionData currentConversion, TranLog otg) throws ISOException, JsonProcessingException, BLException {
        if ("INTRA_COUNTRY".equals(border)) {
            return;
        }
        CurrencyConversion conversionInfo;
        if (currentConversion == null) {
            conversionInfo = otg.getCurrencyConversionObject();
        } else {
            conversionInfo = JsonCurrencyConversionParser.mapConversion(currentConversion);
        }
        assertNotNull(conversionInfo, "International transaction without conversion");
        int conversionDestinationCurrency = Integer.parseInt(conversionInfo.getTo());
        
        // When the brand sent a replacement billing amount, the replacement fields are read and
        // written instead of the regular ones. An adjustment thus moves its replacement billing
        // amount into the replacement brand amount.
        boolean mustReplaceAmount = brandRequest.hasField(CMFField.CMF_REPLACEMENT_CARDHOLDER_BILLING_AMOUNT.value());
        String sourceBrandAmount = CMFField.CMF_CARDHOLDER_BILLING_AMOUNT.value();
        String destinationBrandAmount = CMFField.CMF_BRAND_AMOUNT.value();
        String destinationCardHolderBilling = CMFField.CMF_CARDHOLDER_BILLING_AMOUNT.value();
        if (mustReplaceAmount) {
            sourceBrandAmount = CMFField.CMF_REPLACEMENT_CARDHOLDER_BILLING_AMOUNT.value();
            destinationBrandAmount = CMFField.CMF_REPLACEMENT_BRAND_AMOUNT.value();
            destinationCardHolderBilling = CMFField.CMF_REPLACEMENT_CARDHOLDER_BILLING_AMOUNT.value();
        }
        // The brand's billing amount moves to the brand amount field, then the billing field is
        // refilled with the conversion's base amount.
        copyAmount(dsRequest, brandRequest, destinationBrandAmount, sourceBrandAmount);
        dsRequest.set(destinationCardHolderBilling, new ISOAmount(
                getLastFieldOfPath(destinationCardHolderBilling),
                conversionDestinationCurrency,
                conversionInfo.getBaseAmount()));

        // Read from the original request because the clone's copy of the brand rate was unset
        // above.
        dsRequest.set(CMFField.CMF_BRAND_EXCHANGE_RATE.value(),
                brandRequest.getString(CMFField.CMF_CARDHOLDER_BILLING_EXCHANGE_RATE.value()));
        dsRequest.set(CMFField.CMF_CARDHOLDER_BILLING_EXCHANGE_RATE.value(),
                new ExchangeRate(conversionInfo.getIssuerRate()).serialize());
        // The taxes rate is optional; when it is absent, null is passed instead of building an
        // ExchangeRate.
        dsRequest.set(CMFField.CMF_TAXABLE_EXCHANGE_RATE.value(),
                Optional.ofNullable(conversionInfo.getTaxesRate()).map(ExchangeRate::new)
                .map(ExchangeRate::serialize).orElse(null));
        dsRequest.set(CMFField.CMF_TAXABLE_AMOUNT.value(),
                new ISOAmount(getLastFieldOfPath(CMFField.CMF_TAXABLE_AMOUNT.value()),
                        conversionDestinationCurrency,
                        conversionInfo.getTaxBaseAmount()));
        dsRequest.set(CMFField.CMF_TOTAL_AMOUNT.value(), new ISOAmount(
                getLastFieldOfPath(CMFField.CMF_TOTAL_AMOUNT.value()),
                conversionDestinationCurrency,
                conversionInfo.getTotalAmount()));
    }

    /**
     * The link UUID is the original transaction's UUID when there is one, otherwise this
     * transaction's own. A first authorisation links to itself; a follow-up with an
     * ORIGINAL_TRANLOG links to the original's id.
     */
    private void buildInfo(ISOMsg dsRequest, TranLog tl, TranLog otl, String transactionBorder) {
        dsRequest.set(CMFField.CMF_TRANSACTION_UUID.value(), tl.getExternalSorTxnId().toString());
        dsRequest.set(CMFField.CMF_ORIGINAL_TRANSACTION_UUID.value(), 
                Optional.ofNullable(otl).map(TranLog::getExternalSorTxnId).map(UUID::toString).orElse(null));
        dsRequest.set(CMFField.CMF_TRANSACTION_NETWORK_ID.value(), tl.getBrandIdentifier());
        dsRequest.set(CMFField.CMF_TRANSACTION_ORIGIN.value(), transactionBorder);
        // The MTT and recurrent flags are written only when the tranlog holds a non-null value.
        Optional.ofNullable(tl.isMttIdentifier()).ifPresent(mttIdentifier -> {
            dsRequest.set(CMFField.CMF_MTT_IDENTIFIER.value(), mttIdentifier.toString());
        });
        Optional.ofNullable(tl.isRecurrent()).ifPresent(recurrent -> {
            dsRequest.set(CMFField.CMF_TRANSACTION_RECURRENT.value(), recurrent.toString());
        });
        dsRequest.set(CMFField.CMF_TRANSACTION_LINK_UUID.value(),
                ObjectUtils.firstNonNull(dsRequest.getString(CMFField.CMF_ORIGINAL_TRANSACTION_UUID.value()),
                        dsRequest.getString(CMFField.CMF_TRANSACTION_UUID.value())));
    }

    /**
     * Fees are built only from a current CONVERSION, not from the original tranlog. Each tax
     * becomes a TAX-type fee with its code, amount and numeric currency code. An empty tax list
     * still writes the serialized wrapper.
     */
    private void buildFees(ISOMsg dsRequest, CurrencyConversionData conversion) {
        if (conversion == null) {
            return;
        }
        List<AmountLocalFee> fees = conversion.getTaxes().stream()
                .map(d -> new AmountLocalFee(FeeType.TAX, d
                        .getCode(),
                        new CMFAmount(d.getAmount()
                                .getAmount(), d
                                        .getAmount()
                                        .getCurrency()
                                        .getNumericCodeAsString())))
                .collect(Collectors.toList());
        AmountLocalFeesWraper w = new AmountLocalFeesWraper();
        w.addAll(fees);
        dsRequest.set(CMFField.CMF_FEE_DETAILS.value(), w.serialize());
        dsRequest.set(CMFField.CMF_TAXABLE_EXCHANGE_RATE.value(), new ExchangeRate(conversion.getTaxesExchangeRate()).serialize());
    }

    /**
     * Gives the field number an ISOAmount needs from a dotted path: "113.40" yields 40, and a
     * plain "4" yields 4. A non-numeric last element throws NumberFormatException.
     */
    private int getLastFieldOfPath(String path) {
        String[] fields = path.split("\\.");
        return Integer.parseInt(fields[fields.length-1]);
    }

    /**
     * Copies only when the source component exists and is an ISOAmount; otherwise the destination
     * is left untouched. The amount is rebuilt because an ISOAmount carries its own field number,
     * which must match the destination path.
     */
    private void copyAmount(ISOMsg destination, ISOMsg source, String destinationField, String sourceField) throws ISOException {
        Optional<ISOAmount> amount = Optional.ofNullable(source.getComponent(sourceField))
                .filter(ISOAmount.class::isInstance).map(ISOAmount.class::cast);
        if (amount.isPresent()) {
            destination.set(destinationField, new ISOAmount(getLastFieldOfPath(destinationField),
                    amount.get().getCurrencyCode(), amount.get().getAmount()));
        }
    }

    /**
     * The card token is trimmed before use; the card, its product and both states must be
     * non-null.
     */
    private void buildCardInfo(ISOMsg dsRequest, Card card) {
        dsRequest.set(CMFField.CMF_CARD_UUID.value(), card.getToken().trim());
        dsRequest.set(CMFField.CMF_CARD_PRODUCT_NAME.value(), card.getCardProduct().getName());
        dsRequest.set(CMFField.CMF_CARD_VIRTUAL_STATE.value(), card.getVirtualState().toString());
        dsRequest.set(CMFField.CMF_CARD_PHYSICAL_STATE.value(), card.getPhysicalState().toString());
    }

    /**
     * The CVV result takes CHECK_CVV_RESULT, then CHECK_CVV2_RESULT, and falls back to UNREALIZED.
     * The 3DS result is always UNREALIZED.
     */
    private void buildValidationInfo(ISOMsg dsRequest, Context ctx) {
        dsRequest.set(CMFField.CMF_CVV_VALIDATION_RESULT.value(), ((ValidationResult) ctx.get("CHECK_CVV_RESULT",
                ctx.get("CHECK_CVV2_RESULT", ValidationResult.UNREALIZED))).toString());
        dsRequest.set(CMFField.CMF_PIN_VALIDATION_RESULT.value(), ((ValidationResult) ctx
                .get("CHECK_PIN_RESULT", ValidationResult.UNREALIZED)).toString());
        dsRequest.set(CMFField.CMF_EMV_VALIDATION_RESULT.value(), ((ValidationResult) ctx
                .get("CHECK_ICC_RESULT", ValidationResult.UNREALIZED)).toString());
        dsRequest.set(CMFField.CMF_3DS_VALIDATION_RESULT.value(), ValidationResult.UNREALIZED.toString());
    }
}
