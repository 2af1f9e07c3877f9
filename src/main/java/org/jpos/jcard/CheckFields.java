/*
 * Validates the request's fields against two configured lists, mandatory and optional, and copies
 * parsed values into named context entries. assertFields sends each token to a parser that fills
 * context entries and records the ISO field numbers it accepted in a shared set.
 * assertNoExtraFields then rejects any present field not in that set. Missing mandatory tokens are
 * gathered into one missing.fields error, while malformed data fails at once as invalid.request,
 * invalid.card or invalid.amount. Errors go to RC/EXTRC with an ABORTED vote, and checkPoint runs
 * after every outcome.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.jpos.cmf.AdditionalAmountsWrapper;
import org.jpos.cmf.CMFField;
import org.jpos.cmf.ExchangeRate;
import org.jpos.core.CardHolder;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISODate;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.PosDataCode;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.transaction.Context;

/**
 * Validate incoming ISOMsg's fields and retrieve data
 */
public class CheckFields extends JCardTxnSupport {
    public int prepare (long id, Serializable context) {
        Context ctx = (Context) context;
        try {
            ISOMsg m = (ISOMsg) ctx.get ("REQUEST");
            if (m == null) {
                throw new BLException("invalid.request");
            }
            Set<String> validFields = new HashSet<>();
            // Mandatory runs first and throws on missing tokens before optional fields are parsed.
            // Both lists fill the same set, so the extra-field check sees their union.
            assertFields(ctx, m, cfg.get("mandatory", ""), true, validFields);
            assertFields(ctx, m, cfg.get("optional", ""), false, validFields);
            assertNoExtraFields(m, validFields);
            return PREPARED | NO_JOIN;
        } catch (BLException e) {
            // Only missing.fields also raises alert J03001; other result codes set RC alone.
            if (e.getMessage().equals("missing.fields")) {
                ctx.put("ALERT", new Alert(this.getClass().getName(), AlertCode.J03001, e.getMessage()));
            }
            ctx.put ("RC", e.getMessage());
            if (e.getDetail () !=  null) {
                ctx.put ("EXTRC", e.getDetail ());
            }
        } catch (Throwable t) {
            // Other failures, such as a non-numeric token in the configuration, are only logged
            // without an RC and still abort.
            warn (t);
        } finally {
            checkPoint (ctx);
        }
        return ABORTED;
    }

    private void assertFields (Context ctx, ISOMsg m, String fields, boolean mandatory, Set<String> validFields)
        throws BLException
    {
        // Commas and spaces both separate tokens, so "PAN 3,41, 42" yields PAN, 3, 41 and 42.
        StringTokenizer st = new StringTokenizer(fields, ", ");
        StringBuilder sb = new StringBuilder();
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            // PAN is never added to the missing list; putPAN throws invalid.card when no card data
            // is found, even from the optional list.
            if ("PAN".equals(s)) {
                putPAN(ctx, m, validFields);
            } else if ("3".equals(s) || "PCODE".equals(s)) {
                if (m.hasField(3)) {
                    putPCode(ctx, m);
                    validFields.add("3");
                } else if (mandatory) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(s);
                }
            } else if ("56".equals(s) || "ORIGINAL_DATA_ELEMENTS".equals(s)) {
                if (m.hasField(56)) {
                    putOriginalDataElements(ctx, m);
                    validFields.add("56");
                } else if (mandatory) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(s);
                }
            } else if (Arrays.asList("4", "5", "6").contains(s) || "AMOUNT".equals(s)) {
                // Any of fields 4, 5 or 6 satisfies any amount token. Listing both "4" and "5"
                // parses all present amounts twice.
                if (m.hasAny(new String[]{"4", "5", "6"})) {
                    putAmounts(ctx, m, validFields);
                } else if (mandatory) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(s);
                }
            } else if ("17".equals(s) || "NETWORK_CAPTURE_DATE".equals(s)) {
                // The capture date does its own mandatory check and throws at once instead of
                // joining the missing list. Field 17 is marked valid even when absent.
                putCaptureDate(ctx, m, mandatory);
                validFields.add("17");
            } else if ("30".equals(s)) {
               // Fields 30 and 54 have no mandatory check; an absent field is simply skipped.
               putReplacementAmount(ctx, m);
               validFields.add("30");
            } else if ("54".equals(s) || "ADDITIONAL_AMOUNT".equals(s)) {
                putAdditionalAmount(ctx, m);
                validFields.add("54");
            } else {
                // Any other token must be numeric and is marked valid whether or not it is
                // present. Only 7, 12, 22, 41 and 42 are copied into the context; other present
                // fields are just accepted.
                int fieldNumber = Integer.parseInt(s);
                validFields.add(s);
                if (m.hasField(fieldNumber))
                    switch (fieldNumber) {
                    case  7: putTransmissionTimestamp (ctx, m.getString(7)); break;
                    case 12: putLocalTransactionTimestamp (ctx, m.getString(12)); break;
                    case 22: putPDC (ctx, m.getBytes(22)); break;
                    case 41: ctx.put ("TID", m.getString(41)); break;
                    case 42: ctx.put ("MID", m.getString(42)); break;
                } else {
                    if (mandatory) {
                        if (sb.length() > 0)
                            sb.append (' ');
                        sb.append (s);
                    }
                }
            }
        }
        // For example, mandatory "3 41" with neither field present throws missing.fields with
        // detail "3 41".
        if (sb.length() > 0)
            throw new BLException("missing.fields", sb.toString());
    }

    private void assertNoExtraFields (ISOMsg m, Set<String> validFields) throws BLException {
        StringBuilder sb = new StringBuilder ();
        // Scans fields 1 to the highest present, so field 0 is never flagged. With valid {2, 3, 4}
        // and fields 2, 3, 4 and 11 present, this throws extra.fields with detail "11".
        for (int i=1; i<=m.getMaxField(); i++) {
            String s = Integer.toString(i);
            if (m.hasField(i) && !validFields.contains(s)) {
                if (sb.length() > 0)
                    sb.append (' ');
                sb.append (s);
            }
        }
        if (sb.length() > 0)
            throw new BLException("extra.fields", sb.toString());
    }

    private void putPCode (Context ctx, ISOMsg m) throws BLException {
        String pcode = m.getString(3);
        // For example, "003000" gives PCODE_TXN_TYPE "00", PCODE_ACCOUNT_TYPE "30" and
        // PCODE_ACCOUNT2_TYPE "00".
        if (pcode == null || pcode.length() != 6)
            throw new BLException("invalid.request", "Invalid processing code");

        ctx.put       ("PCODE", pcode);
        ctx.put ("PCODE_TXN_TYPE", pcode.substring (0,2));
        ctx.put ("PCODE_ACCOUNT_TYPE", pcode.substring (2,4));
        ctx.put ("PCODE_ACCOUNT2_TYPE", pcode.substring (4));
    }

    private void putPAN (Context ctx, ISOMsg m, Set<String> validFields) throws BLException {
        try {
            // && binds tighter than ||, so this reads (2 and 14) or 35. With track 2 only field 35
            // is marked valid; otherwise fields 2 and 14 are.
            if (m.hasField(2) && m.hasField(14) || m.hasField(35)) {
                CardHolder ch = new CardHolder(m);
                ctx.put("PAN", ch.getPAN());
                ctx.put ("EXP", ch.getEXP());
                if (ch.hasTrack2()) {
                    validFields.add("35");
                } else {
                    validFields.add("2");
                    validFields.add("14");
                }
            } else if (m.hasField(2)) {
                ctx.put("PAN", m.getString(2));
                validFields.add("2");
            } else if (m.hasField(45)) {
                String track1 = m.getString(45);
                if (track1.startsWith("B") && track1.length() > 17) {
                    ctx.put("PAN", track1.substring(1, track1.indexOf('^')));
                    String[] s = track1.replace('^', '_').split("_");
                    validFields.add("45");
                    if (s.length >= 3) {
                        String exp = s[2];
                        if (exp != null && exp.length() >= 4) {
                            ctx.put ("EXP", exp.substring(0, 4));
                        }
                    }
                }
            } else {
                throw new BLException("invalid.card");
            }
        } catch (Exception e) {
            throw new BLException ("invalid.card");
        }
    }

    private void putAmounts(Context ctx, ISOMsg m, Set<String> validFields) throws BLException {
        try {
            // A component that is not an ISOAmount counts as absent; if fields 4, 5 and 6 are all
            // absent in that sense, this fails with invalid.amount.
            Optional<ISOAmount> f4 = Optional.ofNullable(m.getComponent(4))
                    .filter(ISOAmount.class::isInstance)
                    .map(ISOAmount.class::cast);
            Optional<ISOAmount> f5 = Optional.ofNullable(m.getComponent(5))
                    .filter(ISOAmount.class::isInstance)
                    .map(ISOAmount.class::cast);
            Optional<ISOAmount> f6 = Optional.ofNullable(m.getComponent(6))
                    .filter(ISOAmount.class::isInstance)
                    .map(ISOAmount.class::cast);
            if (!f4.isPresent() && !f5.isPresent() && !f6.isPresent()) {
                throw new BLException("invalid.amount");
            }

            f4.ifPresent(isoAmount -> putAmountInCtxAndValidateFields(isoAmount, "TRANSACTION_AMOUNT",
                    "TRANSACTION_CURRENCY", ctx, validFields, "4"));
            f5.ifPresent(isoAmount -> putAmountInCtxAndValidateFields(isoAmount, "SETTLEMENT_AMOUNT",
                    "SETTLEMENT_CURRENCY", ctx, validFields, "5"));

            f6.ifPresent(isoAmount -> {
                putAmountInCtxAndValidateFields(isoAmount, "CARDHOLDER_BILLING_AMOUNT",
                        "CARDHOLDER_BILLING_CURRENCY", ctx, validFields, "6");

                // The billing exchange rate is only read when the cardholder billing amount is
                // present.
                putCardholderBillingExchangeRate(ctx, m.getString(CMFField.CMF_CARDHOLDER_BILLING_EXCHANGE_RATE.value()));
            });

        } catch (Exception e) {
            throw new BLException("invalid.amount",e.getMessage());
        }
    }

    private void putAmountInCtxAndValidateFields(ISOAmount isoAmount, String keyAmount, String keyCurrency,
                                                 Context ctx, Set<String> validFields, String validField) {
        ctx.put(keyAmount, isoAmount.getAmount());
        try {
            ctx.put(keyCurrency, isoAmount.getCurrencyCodeAsString());
        } catch (ISOException e) {
            // Wrapped unchecked because this runs inside an Optional lambda, which cannot throw
            // the checked ISOException.
            throw new RuntimeException("invalid.amount", e);
        }
        // The field is marked valid only after both its amount and its currency were stored.
        validFields.add(validField);
    }

    private void putAdditionalAmount(Context ctx, ISOMsg m) throws BLException {
        try {
            if (m.hasField(54)) {
                // Only a NumberFormatException from parsing is turned into invalid.amount; other
                // failures propagate to prepare.
                ctx.put("ADDITIONAL_AMOUNT",AdditionalAmountsWrapper.parse(m.getString(54)));
            }
        } catch (NumberFormatException e) {
            throw new BLException("invalid.amount", "Additional Amount");
        }
    }

    private void putReplacementAmount(Context ctx, ISOMsg m) throws BLException {
        try {
            if (m.hasField(30)) {
                // Each cast fails with ClassCastException if the component is not an ISOAmount,
                // which ends as invalid.amount with detail "Replacement Amount".
                ISOAmount tx   = (ISOAmount) m.getComponent (CMFField.CMF_REPLACEMENT_TRANSACTION_AMOUNT.value());
                ISOAmount s    = (ISOAmount) m.getComponent (CMFField.CMF_REPLACEMENT_SETTLEMENT_AMOUNT.value());
                ISOAmount chb  = (ISOAmount) m.getComponent (CMFField.CMF_REPLACEMENT_CARDHOLDER_BILLING_AMOUNT.value());

                if (tx != null)
                    ctx.put ("REPLACEMENT_TRANSACTION_AMOUNT", tx.getAmount());
                if (s != null)
                    ctx.put ("REPLACEMENT_RECONCILIATION_AMOUNT", s.getAmount());
                if (chb != null)
                    ctx.put ("REPLACEMENT_CARDHOLDER_BILLING_AMOUNT", chb.getAmount());
            }
        } catch (Exception e) {
            throw new BLException("invalid.amount", "Replacement Amount");
        }
    }

    private void putCaptureDate (Context ctx, ISOMsg m, boolean mandatory) throws BLException {
        if (!m.hasField(17)) {
            if (mandatory) {
                throw new BLException ("invalid.request",
                        "network capture date (field 17) is not present"
                );
            } else {
                return;
            }
        }

        try {
            // Field 17 holds MMDD, and the fixed suffix makes the MMDDhhmmss form; "0315" becomes
            // "0315120000", noon on 15 March.
            String captureDate = m.getString(17) + "120000";  // MMDD a las 12:00:00
            ctx.put ("NETWORK_CAPTURE_DATE", ISODate.parseISODate(captureDate));
        } catch (Throwable t) {
            throw new BLException ("invalid.request",
                    "invalid network capture date"
            );
        }
    }

    private void putOriginalDataElements (Context ctx, ISOMsg m) throws BLException {
        String f56 = m.getString(56);
        if (f56 == null) {
            throw new BLException ("invalid.request",
                    "original data elements field 56 is not present"
            );
        }
        // At least 30 characters are needed. Character 0 is skipped, 1–3 are the MTI, 4–15 the
        // 12-character STAN, and 16–29 the 14-character timestamp.
        if (f56.length() < 30) {

            throw new BLException ("invalid.request",
                    "original data elements field 56 has invalid length (" + f56.length() + ")"
            );
        }

        ctx.put ("ORIGINAL_MTI", f56.substring(1,4));
        ctx.put ("ORIGINAL_STAN", f56.substring(4,16));
        ctx.put ("ORIGINAL_TIMESTAMP", ISODate.parseISODate(f56.substring(16,30)));
    }

    private void putLocalTransactionTimestamp(Context ctx, String s) {
        // A value that is not 14 characters long is silently ignored, although field 12 is already
        // marked valid.
        if (s == null || s.length() != 14)
            return;
        ctx.put ("LOCAL_TRANSACTION_TIMESTAMP", ISODate.parseISODate(s));
    }

    private void putTransmissionTimestamp (Context ctx, String s) {
        // Only a 10-character value is parsed; any other length leaves TRANSMISSION_TIMESTAMP
        // unset without an error.
        if (s == null || s.length() != 10)
            return;
        ctx.put ("TRANSMISSION_TIMESTAMP", ISODate.parseISODate(s));
    }

    private void putPDC (Context ctx, byte[] b) {
        // CheckComplianceValidations and CheckFallback read this POS_DATA_CODE entry, so field 22
        // must be parsed before they run.
        ctx.put ("POS_DATA_CODE", PosDataCode.valueOf(b));
    }

    private void putCardholderBillingExchangeRate(Context ctx, String rate) {
        // A blank or absent rate leaves CARDHOLDER_BILLING_EXCHANGE_RATE unset.
        if(StringUtils.isBlank(rate)){
            return;
        }
        ExchangeRate exchangeRate = new ExchangeRate(rate);
        ctx.put("CARDHOLDER_BILLING_EXCHANGE_RATE", exchangeRate.getRate());
    }
}
