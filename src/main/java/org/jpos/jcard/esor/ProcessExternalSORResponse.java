/*
 * Applies the external system of record's DS_RESPONSE to the transaction, raising a J03008 alert
 * and a "host.unreachable" BLException when no response arrived. Fields 39 and 63 become the
 * tranlog's internal and external result codes and the RC and EXTRC context entries. Balances from
 * the additional amounts field go into the context. Only codes 0000 and 0002 continue: they
 * receive a random approval number, while 0002 also records the partial amount. Every other code
 * aborts.
 */
package org.jpos.jcard.esor;

import java.util.Arrays;
import java.util.Optional;

import org.jpos.cmf.AdditionalAmount;
import org.jpos.cmf.AdditionalAmountsWrapper;
import org.jpos.cmf.AmountType;
import org.jpos.cmf.CMFField;
import org.jpos.ee.BLException;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.transaction.Context;

public class ProcessExternalSORResponse extends JCardTxnSupport {

    public static final String ESOR = "ESOR";

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        ISOMsg response = (ISOMsg) ctx.get("DS_RESPONSE");
        try {
            assertNotNull(response, "host.unreachable");
        } catch (BLException e) {
            ctx.put("ALERT", new Alert(this.getClass().getName(), AlertCode.J03008, e.getMessage()));
            throw e;
        }
        TranLog tl = (TranLog) ctx.get("TRANLOG");
        tl.setIrc(response.getString(39));
        tl.setExtrc(response.getString(63));
        ctx.put("RC", tl.getIrc());
        ctx.put("EXTRC", tl.getExtrc());
        // When both balances are present, CURRENCY_BALANCE ends up holding the ledger's currency
        // because it is written second.
        Optional.ofNullable(response.getString(CMFField.CMF_ADDITIONAL_AMOUNTS.value()))
                .map(AdditionalAmountsWrapper::parse).ifPresent(a -> {
                    AdditionalAmount available = a
                            .getByAmountType(AmountType.ACCOUNT_AVAILABLE_BALANCE);
                    AdditionalAmount ledger = a.getByAmountType(AmountType.ACCOUNT_LEDGER_CURRENT_BALANCE);
                    if (available != null) {
                        ctx.put("AVAILABLE_BALANCE",
                                available.getAmount());
                        ctx.put("CURRENCY_BALANCE",
                                available.getCurrencyCode());
                    }
                    if (ledger != null) {
                        ctx.put("LEDGER_BALANCE", ledger.getAmount());
                        ctx.put("CURRENCY_BALANCE", ledger.getCurrencyCode());
                    }
                });
        // For 0002, the response's total amount field holds the partially approved amount and must
        // be present as an ISOAmount.
        if ("0002".equals(tl.getIrc())) {
            ISOAmount partial = (ISOAmount) response.getComponent(CMFField.CMF_TOTAL_AMOUNT.value());
            ctx.put("PARTIAL_AMOUNT", partial.getAmount());
        }
        // This check comes after the balance and partial amount steps, so those context entries
        // are kept even when the transaction aborts.
        if (!Arrays.asList("0000", "0002").contains(tl.getIrc())) {
            ctx.log("Aborting because ESOR doesn't approve the transaction");
            return ABORTED | NO_JOIN;
        }

        // An approval number is generated only for approved or partially approved responses.
        String approvalNumber = getRandomAuthNumber();
        tl.setApprovalNumber(approvalNumber);
        ctx.put("APPROVAL_NUMBER", approvalNumber);
        return PREPARED | NO_JOIN;
    }
}
