package org.jpos.jcard.helper;

import java.math.BigDecimal;

import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.ee.MoneyAmount;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.conversion.CurrencyConversionData;
import org.jpos.transaction.Context;

public final class ContextHelper {
    private ContextHelper() { }

    /**
     * @return the selected amount (MONEY_AMOUNT, else CURRENCY and AMOUNT)
     */
    public static MoneyAmount getAmount(Context ctx) throws BLException {
        MoneyAmount amount = (MoneyAmount) ctx.get("MONEY_AMOUNT");
        if (amount != null)
            return amount;
        String currency = ctx.getString("CURRENCY");
        BigDecimal value = (BigDecimal) ctx.get("AMOUNT");
        Assertion.assertNotNull(currency, "invalid.amount", "Currency not present");
        Assertion.assertNotNull(value, "invalid.amount", "Amount not present");
        return MoneyAmount.of(currency, value);
    }

    /**
     * @return the converted base amount when there is a currency conversion, else the amount
     */
    public static MoneyAmount getBaseAmount(Context ctx) throws BLException {
        CurrencyConversionData conversion = (CurrencyConversionData) ctx.get("CONVERSION");
        return conversion != null ? conversion.getConversionBaseAmount() : getAmount(ctx);
    }

    /**
     * @return the converted total amount (taxes included) when there is a currency conversion, else the amount
     */
    public static MoneyAmount getTotalAmount(Context ctx) throws BLException {
        CurrencyConversionData conversion = (CurrencyConversionData) ctx.get("CONVERSION");
        return conversion != null ? conversion.getConversionTotalAmount() : getAmount(ctx);
    }

    public static boolean isInternationalTransaction(Context ctx) throws BLException {
        return isInternationalTransaction(ctx.getString("TRANSACTION_BORDER"));
    }

    public static boolean isInternationalTransaction(String transactionBorder) throws BLException {
        Assertion.assertNotNull(transactionBorder, "sys.error.txn", "Transaction border not present");
        return "INTERNATIONAL".equals(transactionBorder);
    }

    /**
     * @return the transaction's DB, opened with a begun transaction on first use (as TxnSupport.getDB)
     */
    public static DB getDb(Context ctx) {
        DB db = (DB) ctx.get("DB");
        if (db == null) {
            db = new DB();
            db.open();
            db.beginTransaction();
            ctx.put("DB", db);
        }
        return db;
    }
}
