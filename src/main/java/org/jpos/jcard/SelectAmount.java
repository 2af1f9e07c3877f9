/*
 * Chooses the amount and currency that later participants treat as the transaction amount. It
 * reads the transaction, settlement and cardholder-billing amounts and currencies from the context
 * and picks one by a fixed priority. The selection is written as AMOUNT, CURRENCY and
 * MONEY_AMOUNT, and any matching replacement amount is carried along. Independently of that
 * choice, a present transaction amount is also exposed as LOCAL_AMOUNT and LOCAL_CURRENCY.
 */
package org.jpos.jcard;

import java.math.BigDecimal;
import java.util.Optional;

import org.jpos.cmf.CMFField;
import org.jpos.ee.BLException;
import org.jpos.ee.MoneyAmount;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class SelectAmount extends JCardTxnSupport {
	private static final String ARS_CURRENCY_CODE = "032";

	@Override
	protected int doPrepare(long id, Context ctx) throws Exception {

		ISOMsg req = (ISOMsg) ctx.get("REQUEST");

		Optional<BigDecimal> transaction = Optional.ofNullable((BigDecimal) ctx.get("TRANSACTION_AMOUNT"));
		Optional<BigDecimal> settlement = Optional.ofNullable((BigDecimal) ctx.get("SETTLEMENT_AMOUNT"));
		Optional<BigDecimal> cardholderBilling = Optional.ofNullable((BigDecimal) ctx.get("CARDHOLDER_BILLING_AMOUNT"));

		String transactionCurrency = (String) ctx.get("TRANSACTION_CURRENCY");
		String settlementCurrency = (String) ctx.get("SETTLEMENT_CURRENCY");
		String cardholderBillingCurrency = (String) ctx.get("CARDHOLDER_BILLING_CURRENCY");

		BigDecimal replacementTransactionAmount = (BigDecimal) ctx.get("REPLACEMENT_TRANSACTION_AMOUNT");
		BigDecimal replacementSettlementAmount = (BigDecimal) ctx.get("REPLACEMENT_RECONCILIATION_AMOUNT");
		BigDecimal replacementCardholderBillingAmount = (BigDecimal) ctx.get("REPLACEMENT_CARDHOLDER_BILLING_AMOUNT");

		// Local means both the acquiring institution country code and the transaction currency
		// equal "032".
		boolean isLocalTransaction = ARS_CURRENCY_CODE.equals(req.getString(CMFField.ACQUIRING_INSTITUTION_COUNTRY_CODE.value())) && ARS_CURRENCY_CODE.equals(transactionCurrency);

		// ORDEN: 1. Settlement, 2. Transaction (cuando country_code de origen es ARG y currency es ARS), 3. Cardholder billing, 4. Transaction (cuando no tengo otro).

		if (settlement.isPresent()) {
			// Example: settlement absent, country "032", currency "032" and a billing amount
			// present selects the transaction amount, not the billing amount.
			putAmountInContext(ctx, settlement.get(), settlementCurrency, replacementSettlementAmount);
		} else if (isLocalTransaction) {
			putAmountInContext(ctx, transaction.get(), transactionCurrency, replacementTransactionAmount);
		} else if (cardholderBilling.isPresent()) {
			putAmountInContext(ctx, cardholderBilling.get(), cardholderBillingCurrency, replacementCardholderBillingAmount);
		} else if (transaction.isPresent()) {
			putAmountInContext(ctx, transaction.get(), transactionCurrency, replacementTransactionAmount);
		} else {
			// Reached only when none of the three amounts is in the context.
			throw new BLException("invalid.amount", "Amount not found");
		}

		// Set whenever a transaction amount exists, even when settlement or billing was selected.
		if (transaction.isPresent()) {
			ctx.put("LOCAL_CURRENCY", transactionCurrency);
			ctx.put("LOCAL_AMOUNT", transaction.get());
		}

		return PREPARED | NO_JOIN;
	}

	private void putAmountInContext(Context ctx, BigDecimal amount, String currency, BigDecimal replacementAmount) throws BLException {
		// The selected currency must be present; it is also parsed as an integer below, so a
		// non-numeric code throws NumberFormatException.
		assertNotNull(currency, "invalid.amount", "Currency isn't present");

		ctx.put("CURRENCY", currency);
		ctx.put("AMOUNT", amount);

		int currencyInt = Integer.parseInt(currency);

		// TODO usar solo el MoneyAmount
		if (replacementAmount != null) {
			ctx.put("REPLACEMENT_AMOUNT", replacementAmount);
			ctx.put("MONEY_AMOUNT", MoneyAmount.of(currencyInt, replacementAmount));
		} else {
			ctx.put("MONEY_AMOUNT", MoneyAmount.of(currencyInt, amount));
		}
	}
}
