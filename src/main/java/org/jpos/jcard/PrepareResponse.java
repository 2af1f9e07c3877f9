/*
 * Builds the response message for a transaction and stores it in the context under RESPONSE. If a
 * RESPONSE is already present, both prepare and prepareForAbort reuse it without changing it.
 * Otherwise they clone REQUEST, switch it to a response MTI, and fill in amounts, AVS, ICC data,
 * merged fields, balances and result codes from context values set by earlier participants.
 * setRetCode maps the internal RC through ResultCodeManager to an external code and text, using a
 * locale from request field 63 before the configured one. On the abort path, a response code of
 * 0000, or no response code, is replaced by 9999.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.math.BigDecimal;

import org.jpos.cmf.CMFField;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.ee.ResultCode;
import org.jpos.ee.ResultCodeInfo;
import org.jpos.ee.ResultCodeManager;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.jcard.helper.ContextHelper;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.tlv.TLVList;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;

public class PrepareResponse extends JCardTxnSupport implements AbortParticipant {
    /**
     * Default language for result-code text. setConfiguration requires it, and request field 63
     * overrides it for a single message.
     */
    public String locale;

    @Override
    public int prepare(long id, Serializable context) {
        Context ctx = (Context) context;
        try {
            // createResponse returns an existing RESPONSE unchanged, so storing it again has no
            // effect on a response built earlier.
            ctx.put("RESPONSE", createResponse(id, ctx));
        }
        catch (ISOException | BLException e) {
            error(e);
            // A failure while building the response becomes a J03037 alert carrying the exception
            // message, and the transaction aborts without joining.
            ctx.put("ALERT", new Alert(getClass().getName(), AlertCode.J03037, e.getMessage()));
            return ABORTED | READONLY | NO_JOIN;
        }
        finally {
            // Runs on both success and failure, so the checkpoint is recorded either way.
            checkPoint(ctx);
        }
        return PREPARED | NO_JOIN;
    }

    public int prepareForAbort(long id, Serializable context) {
        Context ctx = (Context) context;
        try {
            ISOMsg response = createResponse(id, ctx);
            // setRetCode has already kept any non-zero field 39, so only 0000 or an absent code is
            // forced to 9999 here. Any other response code passes through unchanged.
            if (response != null && ("0000".equals(response.getString(39)) || !response.hasField(39))) {
                response.set(39, "9999");
                response.set(123, "FORCED ABORT");
            }
            ctx.put("RESPONSE", response);
            return PREPARED | NO_JOIN;
        }
        catch (ISOException | BLException e) {
            error(e);
            ctx.put("ALERT", new Alert(getClass().getName(), AlertCode.J03037, e.getMessage()));
            return ABORTED | READONLY | NO_JOIN;
        }
    }

    @Override
    public void commit(long id, Serializable context) {
    }

    @Override
    public void abort(long id, Serializable context) {
    }

    /**
     * Builds a new response only when none is in the context and a REQUEST exists. Otherwise it
     * returns the stored RESPONSE, or null when neither is present.
     */
    private ISOMsg createResponse (long id, Context ctx)
            throws ISOException, BLException
    {
        ISOMsg r = (ISOMsg) ctx.get ("RESPONSE");
        TranLog tl = (TranLog) ctx.get ("TRANLOG");
        if (r == null) {
            ISOMsg m = (ISOMsg) ctx.get ("REQUEST");
            if (m != null) {
                r = (ISOMsg) m.clone();
                r.setResponseMTI();
                // Fields 39, 49, 52 and 55 are cleared so they are rebuilt below from context
                // values instead of being echoed from the request.
                r.unset (new int[] {39, 49, 52, 55});
                if (!r.hasField (37) && tl != null)
                    r.set (37, ISOUtil.zeropad (tl.getId() % 1000000000000L, 12));

                boolean purchaseAmountOnly = ctx.hasKey("PURCHASE_AMOUNT_ONLY_NO_CASHBACK");

                // transaction amounts
                if (ctx.get("PARTIAL_AMOUNT") != null) {
                    // A partial approval replaces the amount. Local transactions get field 4 with
                    // a fixed currency code. International ones keep field 6's field number and
                    // currency but carry the partial amount, and nothing is replaced when field 6
                    // is absent.
                    boolean isLocalTransaction = !ContextHelper.isInternationalTransaction(ctx);

                    if (isLocalTransaction) {
                        r.set(new ISOAmount(4, 32, (BigDecimal) ctx.get("PARTIAL_AMOUNT")));
                    } else {
                        ISOAmount updAmount = (ISOAmount)m.getComponent(6);
                        if (updAmount != null) {
                            r.set(new ISOAmount(updAmount.getFieldNumber(), updAmount.getCurrencyCode(), (BigDecimal) ctx.get("PARTIAL_AMOUNT")));
                        }
                    }
                }
                else if (purchaseAmountOnly) {
                    // Without a partial amount, the purchase-only flag rewrites field 6 to the
                    // AMOUNT value and keeps its currency.
                    ISOAmount updAmount = (ISOAmount) m.getComponent(6);
                    if (updAmount != null) {
                        r.set(new ISOAmount(updAmount.getFieldNumber(), updAmount.getCurrencyCode(), (BigDecimal) ctx.get("AMOUNT")));
                    }
                }


                // The AVS result goes into subfield 49.2 only when an earlier participant set
                // AVS_RC.
                if (ctx.get("AVS_RC") != null)
                    r.set ("49.2", ctx.getString("AVS_RC"));

                // Packed TLV data takes the place of the request's field 55, which was cleared
                // above.
                if (ctx.get("RESPONSE_ICC_DATA") != null)
                    r.set (55, ((TLVList) ctx.get("RESPONSE_ICC_DATA")).pack());

                // TXNRESULT is copied into the national identification verification field only
                // when it equals APPROVE or FAILED.
                if (ctx.get("TXNRESULT") != null && "APPROVE".equals(ctx.get("TXNRESULT")) || "FAILED".equals(ctx.get("TXNRESULT")))
                    r.set(CMFField.NATIONAL_IDENTIFICATION_VERIFICATION_RESULT.value(), ctx.getString("TXNRESULT"));

                // MERGE_RESPONSE is merged before the result code is set, so a non-zero field 39
                // it supplies survives setRetCode.
                ISOMsg mr = (ISOMsg) ctx.get ("MERGE_RESPONSE");
                if (mr != null)
                    r.merge (mr);
                setBalance (ctx, r);
                // Request field 63 serves as the locale override for the result text, and the same
                // field is then overwritten with that text.
                setRetCode (ctx, r,
                        m.getString (63));
            }
        }
        return r;
    }

    /**
     * Writes field 54 as up to two 21-character blocks. Each block holds account type, balance
     * type, currency, one scale digit, C or D, and 12 digits of unscaled magnitude. For example,
     * account type 00, currency 840 and 12.34 available give 00 02 840 2 C 000000001234 joined
     * together.
     */
    private void setBalance (Context ctx, ISOMsg m) throws ISOException {
        StringBuilder sb = new StringBuilder(21);
        BigDecimal availableBalance = (BigDecimal) ctx.get("AVAILABLE_BALANCE");
        BigDecimal ledgerBalance = (BigDecimal) ctx.get("LEDGER_BALANCE");
        // The balance currency defaults to the transaction CURRENCY when CURRENCY_BALANCE is
        // absent.
        String currencyBalance = (String) ctx.get("CURRENCY_BALANCE", ctx.getString("CURRENCY"));

        //if available balance is not init then take ledgerBalance amount
        if(availableBalance == null){
            availableBalance = ledgerBalance;
        }

        // When only a ledger balance exists, the same value is written twice: once as available
        // and once as ledger.
        if(availableBalance != null){
            sb.append(ctx.getString("PCODE_ACCOUNT_TYPE"));
            sb.append("02"); // 2 - Available balance
            sb.append(currencyBalance);
            // Only the last digit of the scale fits, so a scale of 12 is written as 2.
            sb.append(Integer.toString(availableBalance.scale() % 10));
            sb.append(availableBalance.signum()<0
                    ? 'D':'C');
            sb.append(ISOUtil.zeropad(
                    availableBalance.abs().unscaledValue().toString(),12));
        }

        if(ledgerBalance != null){
            sb.append(ctx.getString("PCODE_ACCOUNT_TYPE"));
            sb.append("01"); // 1 - Ledger balance
            sb.append(currencyBalance);
            sb.append(Integer.toString(ledgerBalance.scale() % 10));
            sb.append(ledgerBalance.signum()<0
                    ? 'D':'C');
            sb.append(ISOUtil.zeropad(
                    ledgerBalance.abs().unscaledValue().toString(),12));
        }

        // Field 54 stays unset when neither balance is in the context.
        if (sb.length() > 0){
            m.set(54, sb.toString());
        }
    }

    /**
     * Resolves RC (default sys.error.txn) to an external code, text and extended code. It also
     * records the internal result-code id as IRC.
     */
    private void setRetCode (Context ctx, ISOMsg m, String localeOverride)
            throws ISOException
    {
        String rc = ctx.getString("RC", "sys.error.txn");
        String extrc = ctx.getString("EXTRC");
        DB db = getDB(ctx);
        ResultCodeManager mgr = getResultCodeManager(db);
        ResultCode resultCode = mgr.get(rc);
        ResultCodeInfo info = null;
        if (resultCode != null) {
            ctx.put ("IRC", resultCode.getId().toString());
            info = mgr.getInfo (resultCode, localeOverride != null ? localeOverride : locale);
        }

        if (info != null) {
            String originalRc  = m.getString(39);

            // A non-zero code already present, for example one from MERGE_RESPONSE, is kept; only
            // 0000 or an absent code is replaced.
            if (originalRc == null || "0000".equals(originalRc)) {
                m.set (39, info.getResultCode());
            }
            m.set (63, info.getResultInfo());
            if (info.getExtendedResultCode() != null) {
                // The configured extended code is prefixed to EXTRC, so configured X1 with EXTRC
                // 55 gives X1:55.
                if (extrc != null) {
                    extrc = info.getExtendedResultCode() + ":" + extrc;
                } else {
                    extrc = info.getExtendedResultCode();
                }
            }
            m.set (123, extrc);

        } else {
            // An RC missing from the result-code table yields a system error whose field 123 names
            // that RC.
            m.set (39, "9999");
            m.set (63, "SYSERR");
            m.set (123, "System misconfiguration: '" + rc + "' resultcode does not exist");
        }

        // Field 38 receives the approval number only for these response codes, or when
        // FAILED_TRANSACTION_TO_APPROVE is APPROVED.
        if("0000".equals(m.getString(39)) ||
           "0002".equals(m.getString(39)) ||
           "8444".equals(m.getString(39)) ||
           "5000".equals(m.getString(39)) ||
           "APPROVED".equals(ctx.get("FAILED_TRANSACTION_TO_APPROVE")))
        {
	        m.set(38, ctx.getString("APPROVAL_NUMBER"));
        }
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        // A missing locale stops configuration, so setRetCode always has a fallback locale.
        locale = cfg.get("locale", null);
        if (locale == null)
            throw new ConfigurationException ("'locale' property not defined");
    }

    /**
     * Public and overridable so a subclass can supply the manager. A new manager is created for
     * each response.
     */
    public ResultCodeManager getResultCodeManager(DB db) {
        return new ResultCodeManager(db);
    }
}
