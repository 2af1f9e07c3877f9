/*
 * Labels each transaction INTRA_COUNTRY or INTERNATIONAL and writes the label both to the context
 * under TRANSACTION_BORDER and to the current tranlog. A follow-up message that carries an
 * original tranlog takes the original's label instead of being classified again, so related
 * messages share one border.
 */
package org.jpos.jcard;

import org.jpos.cmf.CMFField;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class TransactionBorderResolver extends JCardTxnSupport {
  private static final String ARS_CURRENCY_CODE = "032";

  @Override
  protected int doPrepare(long id, Context ctx) throws Exception {
    ISOMsg msg = (ISOMsg) ctx.get("REQUEST");
    String currency = ctx.getString("CURRENCY");
    TranLog tranLog = (TranLog) ctx.get("TRANLOG");

    // This runs before the assertions, so a follow-up needs neither the acquiring country field
    // nor a currency.
    if (ctx.get("ORIGINAL_TRANLOG") != null) {
      TranLog original = (TranLog) ctx.get("ORIGINAL_TRANLOG");
      ctx.put("TRANSACTION_BORDER", original.getTransactionBorder());
      tranLog.setTransactionBorder(original.getTransactionBorder());
      return PREPARED | NO_JOIN;
    }
    Assertion.assertTrue(msg.hasField(CMFField.ACQUIRING_INSTITUTION_COUNTRY_CODE.value()),
      "invalid.request", "Acquiring Country Code cannot be null");
    Assertion.assertNotNull(currency, "invalid.request", "Txn currency cannot be null");
    Assertion.assertNotNull(tranLog, "sys.error.txn", "Tranlog cannot be null");

    String transactionBorder = isDomesticTransaction(msg, currency) ? "INTRA_COUNTRY" : "INTERNATIONAL";
    ctx.put("TRANSACTION_BORDER", transactionBorder);
    tranLog.setTransactionBorder(transactionBorder);
    return PREPARED | NO_JOIN;
  }

  /**
   * Both the acquiring country field and the currency must exactly equal the same "032" constant.
   * For example, country "032" with currency "840" gives INTERNATIONAL, and a padded "32" never
   * matches.
   */
  private boolean isDomesticTransaction(ISOMsg msg, String currency) {
    return ARS_CURRENCY_CODE.equals(msg.getString(CMFField.ACQUIRING_INSTITUTION_COUNTRY_CODE.value())) &&
      ARS_CURRENCY_CODE.equals(currency);
  }
}
