/*
 * Turns an interchange fee carried in the request into a signed MoneyAmount plus a balanced pair
 * of GL entries between the interchange earning and receivable accounts. HAS_FEES tells later
 * steps whether INTERCHANGE_FEE and FEES_ENTRIES were produced.
 */
package org.jpos.jcard;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jpos.cmf.CMFField;
import org.jpos.ee.AccountManager;
import org.jpos.ee.DB;
import org.jpos.ee.MoneyAmount;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLCredit;
import org.jpos.gl.GLDebit;
import org.jpos.gl.GLEntry;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class HandleInterchangeFee extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        final ISOMsg m = (ISOMsg) ctx.get("REQUEST");

        if (!CMFField.CMF_INTERCHANGE_FEE.isPresent(m)) {
            ctx.put("HAS_FEES", false);
            return PREPARED | NO_JOIN;
        }
        ctx.put("HAS_FEES", true);

        BigDecimal interchangeFeeBD = getFeeAmount(m);
        final String sign = CMFField.CMF_INTERCHANGE_FEE_SIGN.get(m);
        // Only "C" counts as positive; any other sign, including a missing one, makes the fee
        // negative.
        boolean positiveFee = "C".equalsIgnoreCase(sign);
        if (!positiveFee) {
            interchangeFeeBD = interchangeFeeBD.negate();
        }
        final String currency = CMFField.CMF_INTERCHANGE_FEE_CURRENCY.get(m);
        final String type = CMFField.CMF_INTERCHANGE_FEE_TYPE.get(m);

        MoneyAmount interchangeFee = MoneyAmount.of(currency, interchangeFeeBD);
        ctx.put("INTERCHANGE_FEE", interchangeFee);
        ctx.put("INTERCHANGE_FEE_TYPE", type);

        final AccountManager accManager = getAccountManager(ctx);

        final FinalAccount receivableAcc = accManager.findFinalAcctBySysConfigKey("GL_INTERCHANGE_RECEIVABLE_ACCT");
        final FinalAccount earningAcc = accManager.findFinalAcctBySysConfigKey("GL_INTERCHANGE_EARNING_ACCT");
        // The currency code doubles as the GL layer, so currency "840" posts on layer 840; a
        // non-numeric code makes parseShort throw.
        final short feeLayer = Short.parseShort(currency);

        // A positive fee debits earning and credits receivable, and a negative one swaps the
        // sides. Both entries use the absolute amount, so the pair always balances.
        GLEntry e1 = positiveFee? new GLDebit(): new GLCredit();
        e1.setAccount(earningAcc);
        e1.setAmount(interchangeFeeBD.abs());
        e1.setDetail("Interchange Earning");
        e1.setLayer(feeLayer);

        GLEntry e2 = positiveFee? new GLCredit(): new GLDebit();
        e2.setAccount(receivableAcc);
        e2.setAmount(interchangeFeeBD.abs());
        e2.setDetail("Interchange Receivable");
        e2.setLayer(feeLayer);

        ctx.put("FEES_ENTRIES", Arrays.asList(e1, e2));

        return PREPARED | NO_JOIN;
    }

    private BigDecimal getFeeAmount(ISOMsg msg) {
        // Precision defaults to 2 when absent or blank, so amount "1250" yields 12.50 with
        // precision 2 and 1.250 with precision 3.
        Integer precision = Optional.ofNullable(CMFField.CMF_INTERCHANGE_FEE_PRECISION.get(msg))
                .filter(StringUtils::isNotBlank)
                .map(Integer::parseInt)
                .orElse(2);
        return new BigDecimal(CMFField.CMF_INTERCHANGE_FEE_AMOUNT.get(msg)).movePointLeft(precision);
    }


    /**
     * Reads the DB directly from the context rather than through getDB.
     */
    protected AccountManager getAccountManager(Context ctx) {
        return new AccountManager((DB) ctx.get("DB"));
    }
}
