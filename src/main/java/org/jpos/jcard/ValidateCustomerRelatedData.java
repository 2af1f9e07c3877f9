/*
 * Compares the cardholder's national identifier with the request's DNI field and approves with RC
 * 0000 either way, reporting the match as APPROVE or FAILED under TXNRESULT. A request without
 * that field fails with cvv2.account.verification.
 */
package org.jpos.jcard;

import org.jpos.cmf.CMFField;
import org.jpos.ee.BLException;
import org.jpos.ee.CardHolder;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class ValidateCustomerRelatedData extends JCardTxnSupport {

  @Override
  protected int doPrepare (long id, Context ctx) throws Exception {
    ISOMsg m = (ISOMsg)     ctx.get("REQUEST");
    CardHolder holder = (CardHolder) ctx.get("CARDHOLDER");

    if (m.hasField(CMFField.DNI.value())) {
      // The comparison is exact, so "0123" against "123" gives FAILED.
      String resultIdentifier = holder.getNationalIdentifier().equals(m.getString(CMFField.DNI.value())) ? "APPROVE" : "FAILED";
      ctx.put("TXNRESULT", resultIdentifier);
      ctx.put("RC", "0000");
      ctx.put ("APPROVAL_NUMBER", getRandomAuthNumber());
      return PREPARED | NO_JOIN;
    }
    ctx.log("Customer Data Verification");
    throw new BLException("cvv2.account.verification","CustomerData");
  }
}
