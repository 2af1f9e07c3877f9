/*
 * Checks that the transaction date in EMV tag 9A matches the date of TRANSMISSION_TIMESTAMP,
 * allowing one hour either side so that a transaction near midnight passes. The check runs only
 * when CHECK_ICC_RESULT is SUCCESS and the request is not deferred. Unlike the other EMV checks, a
 * failure is stored as an ALERT with code J03034 and then rethrown, so it leaves doPrepare as an
 * exception.
 */
package org.jpos.jcard.sm;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.Assertion;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.helper.TransactionChannelHelper;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.tlv.TLVList;
import org.jpos.transaction.Context;

public final class CheckEMVTimestamp extends JCardTxnSupport {

    private static final int TAG = 0x9a;
    /**
     * Two-digit years resolve to 2000 through 2099 with this pattern.
     */
    public static final DateTimeFormatter TLV_DATE_FORMATTER = DateTimeFormatter.ofPattern("yyMMdd");

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        try {
            if (isIccResultNotSuccess(ctx) || TransactionChannelHelper.isDeferred((ISOMsg) ctx.get("REQUEST"))){
                return PREPARED | NO_JOIN;
            }
            LocalDateTime timestamp = getTimestamp(ctx);
            LocalDate tlvDate = getTlvDate(ctx);
            if (timestamp.toLocalDate().equals(tlvDate)){
                return PREPARED | NO_JOIN;
            }
            // If the timestamp is 00:30 on day D and the card says D-1, one hour earlier is 23:30
            // on D-1, which matches.
            if (timestamp.minusHours(1).toLocalDate().equals(tlvDate)){
                return PREPARED | NO_JOIN;
            }
            // Likewise 23:30 on day D matches a card date of D+1. A gap of more than an hour
            // across midnight, or any other day, falls through to the error.
            if (timestamp.plusHours(1).toLocalDate().equals(tlvDate)){
                return PREPARED | NO_JOIN;
            }
            throw new BLException("invalid.request",
                    "Error verifying emv timestamp, EMV '" + tlvDate + "', ISOMsg '" + timestamp.toLocalDate() + "'");
        } catch (BLException ex) {
            ctx.log(ex);
            ctx.put("ALERT", new Alert(
                    this.getClass().getName(),
                    AlertCode.J03034,
                    ex.getDetail()
            ));
            throw ex;
        }
    }

    private boolean isIccResultNotSuccess(Context ctx){
        ValidationResult iccResult = (ValidationResult)ctx.get("CHECK_ICC_RESULT");
        return (ValidationResult.SUCCESS != iccResult);
    }

    private LocalDateTime getTimestamp(Context ctx) throws BLException {
        Date timestampDate = (Date)ctx.get("TRANSMISSION_TIMESTAMP");
        Assertion.assertNotNull(timestampDate, "Invalid timestamp null");
        // Converted in the JVM's default time zone, so the local date compared depends on the
        // host's zone setting.
        return timestampDate.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDateTime();
    }

    private LocalDate getTlvDate(Context ctx) throws BLException {
        TLVList tlvList = (TLVList) ctx.get("REQUEST_ICC_DATA");
        Assertion.assertNotNull(tlvList, "Invalid TLVList null");
        String tlvDateStr = tlvList.getString(TAG);
        Assertion.assertNotNull(tlvDateStr, "Invalid TLVList date null");
        try {
            return LocalDate.parse(tlvDateStr, TLV_DATE_FORMATTER);
        } catch (DateTimeParseException e) {
            throw new BLException("invalid.request", "Invalid EMV date '" + tlvDateStr + "'");
        }
    }
}
