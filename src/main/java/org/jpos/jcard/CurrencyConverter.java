/*
 * Converts the transaction amount into the account currency for cross-border transactions.
 * doPrepare first checks the context, then returns early for a zero amount, an INTRA_COUNTRY
 * border or a matching currency. Only after that does it require a non-anonymous card and a
 * cardholder legal address with country and state. The service's result is stored as CONVERSION in
 * the context and on the TRANLOG. Every path returns PREPARED with NO_JOIN, and failures are
 * raised as BLException.
 */
package org.jpos.jcard;

import java.math.BigDecimal;
import java.util.Currency;

import org.apache.commons.lang3.StringUtils;
import org.jpos.cmf.CMFField;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.CardHolder;
import org.jpos.ee.CardHolderAddress;
import org.jpos.ee.MoneyAmount;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.conversion.CurrencyConversionData;
import org.jpos.jcard.conversion.CurrencyConversionInput;
import org.jpos.jcard.conversion.CurrencyConverterService;
import org.jpos.jcard.conversion.CurrencyConverterServiceFactory;
import org.jpos.jcard.helper.CardholderHelper;
import org.jpos.jcard.helper.ContextHelper;
import org.jpos.jcard.helper.CurrencyHelper;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.transaction.Context;

/**
 * Converts the transaction amount to the account currency for international transactions
 * and stores the result in the context and the TRANLOG.
 */
public class CurrencyConverter extends JCardTxnSupport {

    /**
     * The conversion service, either injected through the first constructor or obtained from the
     * factory by the no-argument one.
     */
    private final CurrencyConverterService service;

    public CurrencyConverter(CurrencyConverterService service) {
        this.service = service;
    }

    public CurrencyConverter() throws ConfigurationException {
        this.service = CurrencyConverterServiceFactory.get();
    }

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {

        // TRANLOG, ACCOUNT_CURRENCY and TRANSACTION_BORDER must be present before any skip check
        // runs, because later steps read them without null checks.
        validateRequiredDataIsPresentInContext(ctx);

        MoneyAmount moneyAmount = ContextHelper.getAmount(ctx);

        // The check uses compareTo, so 0.00 counts as zero and skips conversion.
        if (isZero(moneyAmount.getAmount())) {
            return PREPARED | NO_JOIN;
        }

        // Only the exact value INTRA_COUNTRY skips conversion; any other border value goes on to
        // conversion.
        if (isNotInternationalTxn(ctx)) {
            return PREPARED | NO_JOIN;
        }

        // Compares the account's numeric code string with the amount currency's numeric code. For
        // example, "840" against "840" skips conversion.
        if (isAccountCurrencyTheSameTxnCurrency(moneyAmount, ctx)) {
            return PREPARED | NO_JOIN;
        }

        // Card and cardholder checks run only once conversion is really needed, so domestic or
        // same-currency transactions don't need them.
        validateCardIsNotAnonymous(ctx);

        validateCardholderLocationNotNull(ctx);

        CurrencyConversionData currencyConversionData = convert(ctx);

        ctx.log("currency conversion result: " + currencyConversionData.toString());

        saveConversion(ctx, currencyConversionData);

        return PREPARED|NO_JOIN;
    }

    private void saveConversion(Context ctx, CurrencyConversionData conversion) throws BLException {
        saveConversionCtx(ctx, conversion);
        saveConversionTranlog(ctx, conversion);
    }

    private void saveConversionCtx(Context ctx, CurrencyConversionData currencyConversionData) {
        ctx.put("CONVERSION", currencyConversionData);
    }

    /**
     * Any failure while attaching the result to TRANLOG is logged and rethrown as sys.error.txn.
     */
    private void saveConversionTranlog(Context ctx, CurrencyConversionData currencyConversionData) throws BLException {
        try {
            TranLog tl = (TranLog) ctx.get("TRANLOG");
            tl.setCurrencyConversion(currencyConversionData);
        } catch (Exception ex) {
            ctx.log(ex);
            throw new BLException("sys.error.txn","There was an error setting conversion to tranlog", ex);
        }
    }

    /**
     * A failure while building the input or calling the service puts a J03007 alert in the context
     * before it is rethrown as BLException.
     */
    private CurrencyConversionData convert(Context ctx) throws BLException {
        try {
            CurrencyConversionInput input = getCurrencyConversionInput(ctx);
            return service.convert(input);
        } catch (Exception ex) {
            ctx.put("ALERT", new Alert(this.getClass().getName(), AlertCode.J03007, ex.getMessage()));
            ctx.log(ex);
            throw new BLException("sys.error.txn","There was an error doing currency conversion", ex);
        }
    }

    private CurrencyConversionInput getCurrencyConversionInput(Context ctx) throws BLException {

        MoneyAmount moneyAmount     = ContextHelper.getAmount(ctx);
        String merchant             = getMerchantNameOrThrowEx(ctx);
        CardHolder cardHolder       = (CardHolder) ctx.get("CARDHOLDER");
        Currency acctCurrency       = getAcctCurrency(ctx.getString("ACCOUNT_CURRENCY"));
        TranLog otl                 = (TranLog) ctx.get("ORIGINAL_TRANLOG");
        TranLog tl                  = (TranLog) ctx.get("TRANLOG");
        CardHolderAddress cardholderLegalAddress = getCardholderLegalAddress(cardHolder);

        // For a partial reversal, the replacement amount is converted in the request currency, and
        // the original transaction's date is passed in.
        if (isPartialReversal(otl, tl)){
            MoneyAmount newMoneyAmount = MoneyAmount.of(moneyAmount.getCurrency(), tl.getReplacementAmount());
            return new CurrencyConversionInput(newMoneyAmount, acctCurrency, merchant, cardholderLegalAddress.getCountry(), cardholderLegalAddress.getState(), otl.getDate(), isTransactionNotOCT(ctx));
        }

        return new CurrencyConversionInput(moneyAmount, acctCurrency, merchant, cardholderLegalAddress.getCountry(), cardholderLegalAddress.getState(), isTransactionNotOCT(ctx));
    }

    /**
     * A reversal counts as partial when an original TRANLOG exists and the current TRANLOG carries
     * a replacement amount.
     */
    private boolean isPartialReversal(TranLog otl, TranLog tl) {
        return otl != null && tl.getReplacementAmount() != null;
    }

    /**
     * A PCODE starting with "26" is treated as an OCT, so this method returns false for it.
     */
    private boolean isTransactionNotOCT(Context ctx) throws BLException {
        return !ctx.getString("PCODE").startsWith("26");
    }

    /**
     * Requires a cardholder with at least one address whose legal address has a non-empty country
     * and state. Missing country or state fails with 9102.
     */
    private void validateCardholderLocationNotNull(Context ctx) throws BLException {

        CardHolder cardHolder = (CardHolder) ctx.get("CARDHOLDER");
        Assertion.assertNotNull(cardHolder, "cardholder.not.found");
        Assertion.assertNotEmpty(cardHolder.getAddresses(), "Cardholder addresses cannot be empty");

        CardHolderAddress legalAddress = getCardholderLegalAddress(cardHolder);

        if (StringUtils.isEmpty(legalAddress.getCountry())) {
            throw new BLException("9102", "CardHolder country cannot be empty");
        }
        if (StringUtils.isEmpty(legalAddress.getState())) {
            throw new BLException("9102", "CardHolder state cannot be empty");
        }
    }

    private boolean isNotInternationalTxn(Context ctx) {
        String transactionBorder = (String) ctx.get("TRANSACTION_BORDER");
        return "INTRA_COUNTRY".equals(transactionBorder);
    }

    private boolean isAccountCurrencyTheSameTxnCurrency(MoneyAmount moneyAmount, Context ctx) {
        String accountCurrency = ctx.getString("ACCOUNT_CURRENCY");
        return accountCurrency.equals(moneyAmount.getCurrency().getNumericCodeAsString());
    }

    private void validateCardIsNotAnonymous(Context ctx) throws BLException {

        Card card = (Card) ctx.get("CARD");
        Assertion.assertNotNull(card, "card.not.found");

        if (card.getCardProduct().isAnonymous()) {
            throw new BLException("9102", "Anonymous card for conversion is not yet implemented");
        }

    }

    /**
     * The numeric code is parsed as an integer, for example "978" to 978. A code that
     * CurrencyHelper does not know becomes a sys.error.txn BLException.
     */
    private Currency getAcctCurrency(String currencyCode) throws BLException {
        return  CurrencyHelper.getCurrencyByNumericCode(Integer.parseInt(currencyCode))
                .orElseThrow(() -> new BLException("sys.error.txn", "Invalid acct currency: ".concat(currencyCode)));
    }

    private void validateRequiredDataIsPresentInContext(Context ctx) throws BLException {
        Assertion.assertNotNull(ctx.get("TRANLOG"), "sys.error.txn", "Tranlog cannot be null");
        Assertion.assertNotNull(ctx.getString("ACCOUNT_CURRENCY"), "sys.error.txn", "Account currency cannot be null");
        Assertion.assertNotNull(ctx.get("TRANSACTION_BORDER"), "sys.error.txn", "Transaction border cannot be null");
    }

    /**
     * The merchant name from the request is required input for conversion, so a missing request or
     * field fails with invalid.request.
     */
    public String getMerchantNameOrThrowEx(Context ctx) throws BLException {
        ISOMsg request = (ISOMsg) ctx.get("REQUEST");
        Assertion.assertNotNull(request, "invalid.request", "Request iso msg cannot be null");
        Assertion.assertTrue(request.hasField(CMFField.MERCHANT_NAME.value()), "invalid.request", "Request iso msg doesn't have merchant name");
        return request.getString(CMFField.MERCHANT_NAME.value());
    }

    private boolean isZero(BigDecimal s) {
        return BigDecimal.ZERO.compareTo(s) == 0;
    }

    private CardHolderAddress getCardholderLegalAddress(CardHolder cardHolder) throws BLException {
        return CardholderHelper.getLegalAddress(cardHolder);
    }
}
