/*
 * Classifies a transaction from its POS data code and processing code, storing a
 * TRANSACTION_CLASSIFICATION and a CARD_TYPE in the context. The checks run in a fixed order (ATM,
 * card present, card not present, processing code starting with "26", fallback), and the first
 * match wins. Returning PREPARED | NO_JOIN means no commit or abort step follows.
 */
package org.jpos.jcard.cardlifecycle;

import org.jpos.ee.BLException;
import org.jpos.iso.PosDataCode;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.helper.TransactionChannelHelper;
import org.jpos.transaction.Context;

public class ClassifyTransaction extends JCardTxnSupport{

    /**
     * @return PREPARED | NO_JOIN
     */
    @Override
    protected int doPrepare(long id, Context ctx)
      throws BLException {
        String pcode = (String) ctx.get("PCODE");
        PosDataCode pdc = (PosDataCode) ctx.get("POS_DATA_CODE");
        // POS_DATA_CODE is required; PCODE is only read if the first three checks fail.
        assertNotNull(pdc, "PDC cant be null");

        // ATM is tested first, so an ATM transaction that was also read by chip or swipe is still
        // classified as ATM.
        if (TransactionChannelHelper.isATMOperation(pdc)) {
            ctx.put("TRANSACTION_CLASSIFICATION", "ATM");
            ctx.put("CARD_TYPE", "CARD_TYPE_PHYSICAL");
        } else if (isCardPresent(pdc)) {
            ctx.put("TRANSACTION_CLASSIFICATION", "CARD PRESENT");
            ctx.put("CARD_TYPE", "CARD_TYPE_PHYSICAL");
        } else if (isCardNotPresent(pdc)) {
            ctx.put("TRANSACTION_CLASSIFICATION", "CARD NOT PRESENT");
            ctx.put("CARD_TYPE", "CARD_TYPE_VIRTUAL");
        } else if (isVisaDirect(pcode)) {
            ctx.put("TRANSACTION_CLASSIFICATION", "VISA DIRECT");
            ctx.put("CARD_TYPE", "CARD_TYPE_VIRTUAL_OR_PHYSICAL");
        } else {
            ctx.put("TRANSACTION_CLASSIFICATION", "CARD NOT PRESENT");
            ctx.put("CARD_TYPE", "CARD_TYPE_VIRTUAL");
            // Unmatched transactions get the same values as card not present, and the log entry
            // records that the fallback was used.
            ctx.log("Transaction was classified wit fallback values ([classification=card not present] [card type=virtual])");
        }
        return PREPARED | NO_JOIN;
    }

    boolean isVisaDirect(String pcode) {
        // A null PCODE throws here; for example, "260000" is classified as VISA DIRECT.
        return pcode.startsWith("26");
    }

    boolean isCardPresent(PosDataCode pdc) {
       return pdc.isEMV() || pdc.isSwiped();
    }

    boolean isCardNotPresent(PosDataCode pdc) {
        // A data-on-file reading method also counts as card not present.
        return pdc.isCardNotPresent() || pdc.hasReadingMethod(PosDataCode.ReadingMethod.DATA_ON_FILE);
    }


}
