/*
 * Loads the card for the request and checks it, its product, issuer, track CVV and cardholder
 * against the request time, leaving CARD, ISSUER, CARDPRODUCT and CARDHOLDER in the context.
 * prepare drives every step: getCard loads or reuses the card, then the date, expiration, product
 * and track checks run in order. Each BLException becomes RC and EXTRC entries and an ABORTED
 * result. CVV checks go through an SMClient obtained at configuration time.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.ObjectNotFoundException;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.core.Environment;
import org.jpos.core.InvalidCardException;
import org.jpos.core.Track1;
import org.jpos.core.Track2;
import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.CardHolder;
import org.jpos.ee.CardManager;
import org.jpos.ee.CardProduct;
import org.jpos.ee.DB;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.iso.PosDataCode;
import org.jpos.jcard.sm.SMClientProvider;
import org.jpos.jcard.sm.ValidationResult;
import org.jpos.jcard.sm.client.SMClient;
import org.jpos.security.SMException;
import org.jpos.transaction.Context;
import org.jpos.util.NameRegistrar;

/**
 * Check the following conditions:
 *
 * <li>CARD EXISTS and that current date is
 * BETWEEN card.startDate and card.endDate. CARDHOLDER exists and is ACTIVE and
 * that current date is BETWEEN cardHolder.startDate and cardHolder.endDate.</li>
 *
 * In case of success it adds CARD, ISSUER, CARDPRODUCT and CARDHOLDER in context.
 */
public class CheckCard extends JCardTxnSupport {

    /**
     * Context key holding ValidationResult.SUCCESS or FAILED once a track CVV has been checked; it
     * is absent when no track data was sent.
     */
    public static final String CHECK_CVV_RESULT = "CHECK_CVV_RESULT";
    private boolean checkExpired;
    private SMClient smClient;

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        // Defaults to true; when false, cards past their end date are still accepted here, though
        // the start date is always enforced.
        checkExpired = cfg.getBoolean("check-expired", true);
        try {
            // The security module client must be resolvable at configuration time, so a missing
            // registration fails configuration rather than the first transaction.
            smClient = new SMClientProvider(Environment.getEnvironment()).get();
        } catch (NameRegistrar.NotFoundException e) {
            throw new ConfigurationException(e);
        }
    }

    @Override
    public int prepare(long id, Serializable context) {
        Context ctx = (Context) context;
        String pan = ctx.getString("PAN");
        String exp = ctx.getString("EXP");
        ISOMsg msgRequest = (ISOMsg) ctx.get("REQUEST");
        String token = msgRequest.getString(JPF_ALT_ID);
        String csn = msgRequest.getString(JPF_CSN);
        int rc;
        try {
            // If another participant already put CARD in the context, that card is reused and the
            // DB and field checks inside getCard are skipped.
            Card card = getCard(ctx, pan, exp, token, csn);
            assertNotNull(card.getStartDate(), "card.not.configured",
                    "invalid start date (card)");
            assertNotNull(card.getEndDate(), "card.not.configured",
                    "invalid end date (card)");
            // TIMESTAMP from the context is used when present, so every date check uses the
            // request time; otherwise the current time is used.
            Date now = getTimestamp(ctx);
            assertTrue(now.compareTo(card.getStartDate()) >= 0,
                    "card.not.active",
                    "Card not usable until " + card.getStartDate());
            // Uses >=, so the end date instant itself already counts as expired, unlike the
            // cardholder check below.
            if (checkExpired && now.compareTo(card.getEndDate()) >= 0)
                throw new BLException(
                        "card.expired",
                        "Card has expired on " + card.getEndDate());

            // The request expiration is compared with the card only for untrusted requests that
            // carry EXP, and a mismatch aborts through checkExpDate.
            if (!isTrusted(ctx) && exp != null) {
                ctx.log(String.format(
                    "Expiration date mismatch: actual=%s, expected=%s",
                    exp,
                    card.getEndDate()));
                checkExpDate(exp, msgRequest, card);
            }

            CardProduct cp = card.getCardProduct();
            assertNotNull(cp, "card.not.configured", "CardProduct is null");
            assertTrue(cp.isActive(), "card.not.configured",
                    "CardProduct is not active");
            assertTrue(cp.getIssuer().isActive(), "card.not.active",
                    "Card's Issuer not active");
            // ISSUER and CARDPRODUCT are stored before the track check, so they stay in the
            // context even when the CVV check aborts.
            ctx.put("ISSUER", cp.getIssuer());
            ctx.put("CARDPRODUCT", cp);
            // Field 35 is track 2 and field 45 is track 1; either one triggers a CVV check, which
            // needs POS_DATA_CODE in the context.
            if (msgRequest.hasField(35) || msgRequest.hasField(45)) {
                validateCardTrack((PosDataCode) ctx.get("POS_DATA_CODE"), cp, msgRequest.getString(45),
                        msgRequest.getString(35), ctx);
            }
            CardHolder cardHolder = card.getCardHolder();
            // Anonymous products skip the cardholder checks only when no cardholder is linked; a
            // linked cardholder is always validated, and CARDHOLDER is stored before its date
            // checks.
            if (!cp.isAnonymous() || cardHolder != null) {
                assertNotNull(cardHolder, "cardholder.not.found",
                        "Cardholder not found on database "
                                + cp + " " + cp.isAnonymous()
                                + " " + (cardHolder == null)
                );
                assertTrue(cardHolder.isActive(), "cardholder.not.active",
                        "Cardholder not activated");
                ctx.put("CARDHOLDER", cardHolder);
                assertNotNull(cardHolder.getStartDate(), "cardholder.not.configured",
                        "invalid start date (cardholder)");
                assertNotNull(cardHolder.getEndDate(), "cardholder.not.configured",
                        "invalid end date (cardholder)");
                assertTrue(now.compareTo(cardHolder.getStartDate()) >= 0,
                        "cardholder.not.active",
                        "Cardholder not usable until " + cardHolder.getStartDate()
                );
                // Uses <=, so the cardholder stays usable at its exact end date.
                assertTrue(now.compareTo(cardHolder.getEndDate()) <= 0,
                        "cardholder.expired",
                        "Cardholder has expired on " + cardHolder.getEndDate()
                );
            }
            rc = PREPARED | NO_JOIN;
        } catch (ObjectNotFoundException e) {
            ctx.put("RC", "card.not.found");
            ctx.put("EXTRC", "Card not found on database");
            rc = ABORTED | NO_JOIN;
        } catch (BLException e) {
            // The BLException message becomes the result code, and its detail, when present,
            // becomes EXTRC.
            ctx.put("RC", e.getMessage());
            if (e.getDetail() != null)
                ctx.put("EXTRC", e.getDetail());
            rc = ABORTED | NO_JOIN;
        } catch (Throwable t) {
            warn(t);
            rc = ABORTED | NO_JOIN;
        }
        // Runs on every path, success or abort, before the result is returned.
        checkPoint(ctx);
        return rc;
    }

    private Card getCard(Context ctx, String pan, String exp, String token, String csn)
            throws BLException, SMException, NameRegistrar.NotFoundException {

        Card card = (Card) ctx.get("CARD");
        if (Objects.nonNull(card))
            return card;

        DB db = getDB(ctx);
        assertNotNull(db,      "sys.error.db", "db is null");
        assertNotNull(db.session(),
                "sys.error.db", "session is not open");
        // Either a PAN or an alternate id must be present, and the PAN is used when both are.
        assertTrue(pan != null || token != null,
            "missing.fields", "PAN is null");
        // Expiration is required except for trusted requests, reversals, completions and Visa
        // Direct; TXNNAME and PCODE must be in the context, since the helpers dereference them.
        if (!isTrusted(ctx) && !isReversal(ctx) && !isCompletion(ctx) && !isVisaDirect(ctx))
            assertNotNull(exp, "missing.fields", "EXP is null");
        CardManager mgr = getCardManager(db);
        if (pan != null) {
            // The lookup key is the hex SHA digest of the PAN from the security module, narrowed
            // by card sequence number when JPF_CSN is present.
            if (csn == null)
                card = mgr.getByHash(ISOUtil.hexString(getSSM().SHA(pan)));
            else
                card = mgr.getByHashAndCsn(ISOUtil.hexString(getSSM().SHA(pan)), csn);
            assertNotNull(card, "card.not.found",
                "Card not found on database");
        } else {
            card = mgr.getByToken(token);
            assertNotNull(card, "card.not.found",
                    "Token not found on database");
        }
        // Forces loading of the lazy cardholder and product associations, so later participants
        // can read them from the cached CARD.
        Hibernate.initialize(card.getCardHolder());
        Hibernate.initialize(card.getCardProduct());
        ctx.put("CARD", card);

        return card;
    }

    protected CardManager getCardManager(DB db) {
        return new CardManager(db);
    }

    private void checkExpDate(String exp, ISOMsg msgRequest, Card card) throws BLException {
        // A mismatch reports card.expired when isCardNotPresent holds, since that assertion runs
        // first, and card.suspicious otherwise.
        if (isCardNotPresent(msgRequest))
            assertTrue(equalExpiration(card.getEndDate(), exp),
                    "card.expired", "Expired card");
        assertTrue(equalExpiration(card.getEndDate(), exp),
                "card.suspicious", "Expiration mismatch");
    }

    private boolean isCardNotPresent(ISOMsg msgRequest) {
        Boolean response = false;
        // Returns false without field 22; otherwise it returns true when the POS data code lists a
        // physical or data-on-file reading method.
        if (!msgRequest.hasField(22)) {
            return response;
        }
        PosDataCode pdc = PosDataCode.valueOf(msgRequest.getBytes(22));
        if (pdc.hasReadingMethods(PosDataCode.ReadingMethod.PHYSICAL.intValue()) ||
            pdc.hasReadingMethods(PosDataCode.ReadingMethod.DATA_ON_FILE.intValue())) {
            response = true;
        }
        return response;
    }

    private void validateCardTrack(PosDataCode pdc, CardProduct cardProduct, String track1, String track2, Context ctx) throws BLException {
        // When both tracks are blank nothing is checked and CHECK_CVV_RESULT is not set.
        if (StringUtils.isBlank(track2) && StringUtils.isBlank(track1))
            return;

        String cvv, serviceCode, expDate, pan;
        // Track 2 takes priority, and track 1 is parsed only when track 2 is blank; a parse
        // failure aborts as invalid.card.
        if (StringUtils.isNotBlank(track2)) {
            try {
                Track2 t = Track2.builder().track(track2).build();
                cvv         = getCVVFromTrack2(cardProduct, t);
                serviceCode = t.getServiceCode();
                expDate     = t.getExp();
                pan         = t.getPan();
            } catch (InvalidCardException e) {
                throw new BLException("invalid.card", "Invalid Track2");
            }
        } else {
            try {
                Track1 t = Track1.builder().track(track1).build();
                cvv         = getCVVFromTrack1(cardProduct, t);
                serviceCode = t.getServiceCode();
                expDate     = t.getExp();
                pan         = t.getPan();
            } catch (InvalidCardException e) {
                throw new BLException("invalid.card", "Invalid Track1");
            }
        }
        // EMV reads are verified as CVV3, which is a CVV check with service code "999".
        if (pdc.isEMV())
            validationResult(ctx, isValidCVV3(cvv, pan, expDate), "card.suspicious", "CVV3 mismatch");
        else
            validationResult(ctx, isValidCVV(cvv, pan, serviceCode, expDate), "card.suspicious", "CVV mismatch");
    }

    private String getCVVFromTrack1(CardProduct cardProduct, Track1 track1) throws BLException {
        // The CVV is cut from the track's CVV part followed by its discretionary data, at the
        // product's configured position and length.
        return getCVVFromTrack(String.join("", track1.getCvv(), track1.getDiscretionaryData()), cardProduct.getCvvPositionOnTrack1(),
            cardProduct.getCvvLength());
    }

    private String getCVVFromTrack2(CardProduct cardProduct, Track2 track2) throws BLException {
        return getCVVFromTrack(String.join("", track2.getCvv(), track2.getDiscretionaryData()), cardProduct.getCvvPositionOnTrack2(),
            cardProduct.getCvvLength());
    }

    private String getCVVFromTrack(String trackInfo, int start, int length) throws BLException {
        // The slice must fit: with cvv "" plus discretionary "00123", position 2 and length 3 give
        // 2+3=5 ≤ 5 and return "123", while position 3 aborts.
        assertTrue(start + length <= trackInfo.length(), "invalid.cardproduct", "Cvv position is invalid");
        return trackInfo.substring(start, start + length);
    }

    private void validationResult(Context ctx, boolean isValidCVV, String message, String details) throws BLException {
        // The result is recorded before the assertion, so a failed CVV leaves FAILED in the
        // context as well as aborting.
        ctx.put(CHECK_CVV_RESULT, isValidCVV ? ValidationResult.SUCCESS : ValidationResult.FAILED);
        assertTrue(isValidCVV, message, details);
    }

    private Date getTimestamp(Context ctx) {
        Date now = (Date) ctx.get("TIMESTAMP");
        if (now == null)
            now = new Date();
        return now;
    }

    /**
     * Formats the end date as YYMM and compares it with the request expiration; a null on either
     * side counts as a mismatch.
     */
    private boolean equalExpiration(Date endDate, String exp) {
        if (exp == null || endDate == null)
            return false;
        Calendar cal = new GregorianCalendar();
        cal.setTime(endDate);
        // Keeps the last two year digits and zero-pads the 1-based month: month index 2 becomes
        // "03", so a year ending in 27 needs exp "2703".
        String year = Integer.toString(cal.get(Calendar.YEAR)).substring(2);
        String month = Integer.toString(cal.get(Calendar.MONTH) + 1);
        if (month.length() == 1)
            month = "0" + month;
        return exp.equals(year + month);
    }

    private boolean isReversal(Context ctx) {
        // A TXNNAME starting with "4" counts as a reversal, and one starting with "22" counts as a
        // completion below.
        String txnName = (String) ctx.get("TXNNAME");
        return txnName.startsWith("4");
    }

    private boolean isCompletion(Context ctx) {
        String txnName = (String) ctx.get("TXNNAME");
        return txnName.startsWith("22");
    }

    protected boolean isValidCVV3(String cvv, String pan, String exp) throws BLException {
        return isValidCVV(cvv, pan, "999", exp);
    }

    protected boolean isValidCVV(String cvv, String pan, String serviceCode, String exp) throws BLException {
        try {
            return smClient.verifyCVV(pan, serviceCode, exp, cvv);
        } catch (SMException e) {
            throw new BLException(e);
        }
    }

    private boolean isVisaDirect(Context ctx) {
        String pcode = (String) ctx.get("PCODE");
        // A PCODE starting with "26" marks Visa Direct.
        return pcode.startsWith("26");
    }
}
