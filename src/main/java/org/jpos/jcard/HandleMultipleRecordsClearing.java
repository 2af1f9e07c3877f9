/*
 * Handles one presentation in a multi-record clearing series for an authorized original. It counts
 * the earlier approved presentations that reference the original and decides whether this one is
 * the last. It then sums what those presentations already moved to the brand and cardholder
 * accounts and derives this presentation's cardholder amount. Results go to the context for later
 * posting steps, while single-record or unmarked requests pass through unchanged.
 */
package org.jpos.jcard;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import org.jpos.cmf.CMFField;
import org.jpos.ee.Constants;
import org.jpos.ee.TranLog;
import org.jpos.ee.TranLogManager;
import org.jpos.gl.GLEntry;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.helper.AmountHelper;
import org.jpos.transaction.Context;

public class HandleMultipleRecordsClearing extends JCardTxnSupport {
    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {


        final ISOMsg m = (ISOMsg) ctx.get("REQUEST");
        // The count is parsed before the presence checks, so a missing count becomes 0 and also
        // lands in the early return.
        int count = Integer.parseInt(CMFField.CMF_MULTIPLE_CLEARING_SEQUENCE_COUNT.get(m, "0"));
        if (!CMFField.CMF_MULTIPLE_CLEARING_SEQUENCE_COUNT.isPresent(m) || !CMFField.CMF_MULTIPLE_CLEARING_SEQUENCE_NUMBER.isPresent(m) || count < 2) {
            return PREPARED | NO_JOIN | READONLY;
        }

        ctx.log(String.format("This is the %s of %s presentations", CMFField.CMF_MULTIPLE_CLEARING_SEQUENCE_NUMBER.get(m), count));
        TranLogManager manager = getManager(ctx);

        TranLog original = (TranLog) ctx.get("ORIGINAL_TRANLOG");
        assertNotNull(original, "Multiple presentation with no original is not supported");

        BigDecimal presentationAmount = AmountHelper.getAmountCtx(ctx);

        // Earlier presentations are the records linked to the original that match the "240" and
        // "0000" arguments.
        List<TranLog> refList = manager.getApprovedWithRef(original, "240", "0000");

        // With a count of 3 and two earlier presentations found, this presentation is the last.
        boolean isLastRecord = count == refList.size() + 1;
        ctx.put("IS_MULTIPLE_RECORDS" , true);
        ctx.put("MULTIPLE_RECORDS_COUNT", count);
        ctx.put("IS_LAST_MULTIPLE_RECORDS", isLastRecord);

        // Relies on the original's first GL entry being the cardholder side and its second the
        // brand side.
        final GLEntry cardholderEntry = original.getGlTransaction().getEntries().get(0);
        final GLEntry brandEntry = original.getGlTransaction().getEntries().get(1);

        final BigDecimal confirmedToBrand = summarizeEntryByAuthorizationEntry(refList, brandEntry.getAccount().getCode());
        ctx.log(String.format("Confirmed to brand: %s", confirmedToBrand));
        final BigDecimal confirmedToCardholder = summarizeEntryByAuthorizationEntry(refList, cardholderEntry.getAccount().getCode());
        ctx.log(String.format("Confirmed to cardholder: %s", confirmedToCardholder));

        final BigDecimal presentationCH = calculateCardholderPresentationAmount(
                cardholderEntry, brandEntry, isLastRecord, confirmedToCardholder, confirmedToBrand, presentationAmount);
        ctx.log(String.format("Presentation of CH: %s", presentationCH.toPlainString()));

        ctx.put("CARDHOLDER_PRESENTATION_AMOUNT", presentationCH);
        ctx.put("CONFIRMED_AMOUNT_TO_BRAND", confirmedToBrand);
        ctx.put("CONFIRMED_AMOUNT_TO_CARDHOLDER", confirmedToCardholder);
        return PREPARED | NO_JOIN | READONLY;
    }

    protected TranLogManager getManager(Context context) {
        return new TranLogManager(getDB(context));
    }

    /**
     * Sums the amounts of all earlier entries on the given account, ignoring entries on layer 1000
     * or above.
     */
    private BigDecimal summarizeEntryByAuthorizationEntry(final List<TranLog> refList, final String accountCode) {
        return refList.stream()
                .map(TranLog::getGlTransaction)
                .flatMap(e -> e.getEntries().stream())
                .filter(e -> e.getAccount().getCode().equals(accountCode))
                .filter(e -> e.getLayer() < 1000)
                .map(GLEntry::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Pro-rates the cardholder amount by the share of the brand amount that this presentation
     * covers, capped so the confirmed total never exceeds the original cardholder amount. The last
     * presentation, or one that overdraws the brand amount, gets whatever cardholder amount
     * remains.
     */
    private BigDecimal calculateCardholderPresentationAmount(GLEntry cardholderEntry, GLEntry brandEntry, boolean isLast,
                                                             BigDecimal cardholderConfirmed, BigDecimal accConfirmed, BigDecimal accPresentation) {
        final BigDecimal pending = brandEntry.getAmount().subtract(accConfirmed).subtract(accPresentation);
        if (!isLast && pending.compareTo(BigDecimal.ZERO) >= 0) {
            MathContext mathContext = new MathContext(10, Constants.ROUNDING_MODE);
            // Example: brand 100.00, cardholder 110.00, nothing confirmed and presentation 40.00
            // give pending 60, percent 0.4 and 44.00 for the cardholder, rounded to the configured
            // scale (default 2).
            BigDecimal percent = accPresentation.divide(brandEntry.getAmount(), mathContext);
            BigDecimal calculated = cardholderEntry.getAmount().multiply(percent, mathContext);
            if (cardholderConfirmed.add(calculated).compareTo(cardholderEntry.getAmount()) > 0) {
                calculated = cardholderEntry.getAmount().subtract(cardholderConfirmed);
            }
            return calculated.setScale(cfg.getInt("scale", 2), Constants.ROUNDING_MODE);
        } else {
            return cardholderEntry.getAmount().subtract(cardholderConfirmed);
        }
    }
}
