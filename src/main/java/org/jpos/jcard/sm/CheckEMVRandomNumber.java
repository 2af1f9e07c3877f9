/*
 * Flags a weak value in EMV tag 9F37 of the card data read from REQUEST_ICC_DATA, and runs only
 * when CHECK_ICC_RESULT is SUCCESS. A value counts as weak if it fails any of three tests: eight
 * equal hex digits, any character four times in a row, or four digits in a row stepping by one up
 * or down. A weak value is logged and stored as an ALERT with code J03034 instead of rejecting the
 * transaction.
 */
package org.jpos.jcard.sm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jpos.ee.BLException;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.tlv.TLVList;
import org.jpos.transaction.Context;

public class CheckEMVRandomNumber extends JCardTxnSupport {

    private static final int TAG_RANDOM_NUMBER = 0x9f37;
    /**
     * Used with matches(), so the whole string must be exactly eight equal characters, such as
     * 'AAAAAAAA'; lowercase input is upper-cased first.
     */
    private static final String REGEX_FOR_EQUAL_SEQUENCE_NUMBER = "([0-9A-F])\\1{7}";
    /**
     * Used with find(), so a run anywhere counts: '12333345' is weak because of '3333'.
     */
    private static final String REGEX_FOR_POKER_SEQUENCE = "([a-zA-Z0-9])\\1{3}";
    /**
     * Splitting on runs of letters leaves only the digit groups, so '12AB3456' is checked as '12'
     * and '3456', and no run can span a letter.
     */
    private static final String REGEX_FOR_GET_SEQUENCES_NUMBER = "[a-zA-Z]+";
    private static final Pattern POKER_SEQUENCE_PATTERN = Pattern.compile(REGEX_FOR_POKER_SEQUENCE);

    @Override
    protected int doPrepare(long id, Context context) throws BLException {
        try {
            if  (isIccResultNotSuccess(context)){
                return PREPARED | NO_JOIN;
            }
            TLVList tlv = (TLVList) context.get("REQUEST_ICC_DATA");
            assertNotNull(tlv, "invalid.request", "Invalid TLVList null");
            String randomNumber = tlv.getString(TAG_RANDOM_NUMBER);
            assertNotNull(randomNumber, "invalid.request", "Error, random number cannot be null");
            if (!isNumberValid(randomNumber)) {
                throw new BLException("invalid.request", "Error, The tag 9F37 is a weak random number.");
            }
        } catch (BLException e) {
            context.log(e);
            context.put("ALERT", new Alert(
                    this.getClass().getName(),
                    AlertCode.J03034,
                    e.getDetail()
            ));
        }
        return PREPARED | NO_JOIN;
    }

    private boolean isIccResultNotSuccess(Context ctx) throws BLException {
        ValidationResult iccResult = (ValidationResult)ctx.get("CHECK_ICC_RESULT");
        return (ValidationResult.SUCCESS != iccResult);
    }

    private boolean isNumberValid(String randomNumber) {
        return !isEqualSequence(randomNumber) && !isPokerSequence(randomNumber) && !isDecreasingOrIncreasingSequence(randomNumber);
    }

    private boolean isEqualSequence(String randomNumber) {
        return randomNumber.toUpperCase().matches(REGEX_FOR_EQUAL_SEQUENCE_NUMBER);
    }

    private boolean isPokerSequence(String randomNumber) {
        Matcher matcher = POKER_SEQUENCE_PATTERN.matcher(randomNumber);
        return matcher.find();
    }

    private boolean isDecreasingOrIncreasingSequence(String sequence) {
        return isIncreasingOrDecreasingSequence(sequence, true) || isIncreasingOrDecreasingSequence(sequence, false);
    }

    /**
     * Counts adjacent pairs that differ by exactly one in the chosen direction and resets the
     * count on any other pair; three pairs in a row, which means four digits, give true. With
     * isIncreasing true, a pair matches when a digit is one more than the next. So '9876' gives
     * counts 1, 2 and 3 and returns true, while '987' reaches only 2.
     */
    private boolean isIncreasingOrDecreasingSequence(String sequence, Boolean isIncreasing) {
        String[] splitter =  sequence.trim().split(REGEX_FOR_GET_SEQUENCES_NUMBER);
        for (String s : splitter) {
            String[] sc = s.split("");
            if (sc.length >= 3){
                int maxSeq = 0;
                for (int x = 0; x < sc.length - 1; x++) {
                    Integer sv = Integer.parseInt(sc[x]);
                    if (sv.equals(expectedDigit(sc, x, isIncreasing))) {
                        if (++maxSeq >= 3)
                            return true;
                    }else{
                        maxSeq = 0;
                    }
                 }
            }
        }
        return false;
    }

    private Integer expectedDigit(String[] sc, int x, Boolean isIncreasing) {
        return isIncreasing ? Integer.parseInt(sc[x + 1]) + 1 : Integer.parseInt(sc[x + 1]) - 1;
    }
}
