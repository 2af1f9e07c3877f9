/*
 * Builds general ledger credit and debit entries for a final account. Each entry's layer is the
 * currency's ISO 4217 numeric code plus a caller-given offset. The MoneyAmount overloads unpack
 * amount and currency and delegate to the BigDecimal versions.
 */
package org.jpos.util;

import java.math.BigDecimal;
import java.util.Currency;

import org.jpos.ee.MoneyAmount;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLCredit;
import org.jpos.gl.GLDebit;

public final class GLEntryUtils {

    private GLEntryUtils() {
    }

    public static GLCredit createCredit(FinalAccount acct, BigDecimal amount, Currency currency, short layer) {
        GLCredit credit = new GLCredit();
        credit.setAccount(acct);
        credit.setAmount(amount);
        credit.setCredit(true);
        // For example, USD (numeric code 840) with layer 1 gives layer 841. The int sum is cast to
        // short.
        credit.setLayer((short) (currency.getNumericCode() + layer));
        return credit;
    }

    public static GLDebit createDebit(FinalAccount acct, BigDecimal amount, Currency currency, short layer) {
        GLDebit debit = new GLDebit();
        debit.setAccount(acct);
        debit.setAmount(amount);
        debit.setCredit(false);
        // Same layer rule as createCredit, so a matching debit and credit share a layer.
        debit.setLayer((short) (currency.getNumericCode() + layer));
        return debit;
    }

    public static GLCredit createCredit(FinalAccount acct, MoneyAmount moneyAmount, short layer) {
        return createCredit(acct, moneyAmount.getAmount(), moneyAmount.getCurrency(), layer);
    }

    public static GLDebit createDebit(FinalAccount acct, MoneyAmount moneyAmount, short layer) {
        return createDebit(acct, moneyAmount.getAmount(), moneyAmount.getCurrency(), layer);
    }
}
