/*
 * Rejects a transaction whose tranlog BAI is not among the card product's comma-separated allowed
 * values, failing with bai.not.supported. A product with a null or empty list accepts any BAI. A
 * missing tranlog, request or card is a sys.error.txn failure.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.CardProduct;
import org.jpos.ee.TranLog;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class ValidateOCTBusinessIdentifier extends JCardTxnSupport {

    public void commit (long id, Serializable o) {}
    public void abort  (long id, Serializable o) {}

    @Override
    protected int doPrepare (long id, org.jpos.transaction.Context ctx) throws Exception {
        TranLog tl = (TranLog) ctx.get("TRANLOG");
        ISOMsg request = (ISOMsg) ctx.get("REQUEST");
        Card card = (Card) ctx.get("CARD");

        assertNotNull(tl, "sys.error.txn", "ValidOCTBusinessIdentifier: TRANLOG not present");
        assertNotNull(request, "sys.error.txn", "ValidOCTBusinessIdentifier: REQUEST not present");
        assertNotNull(card, "sys.error.txn", "ValidOCTBusinessIdentifier: CARD not present");

        CardProduct cardProduct = card.getCardProduct();
        String bai = cardProduct.getBai();
        if (bai != null && !bai.isEmpty()) {
            // Values are split on commas without trimming, and matching is exact and
            // case-sensitive. So "A, B" yields " B", which does not match "B". A null tranlog BAI
            // is also rejected.
            List<String> supportedBai = Arrays.stream(bai.split(",")).collect(Collectors.toList());
            if (!supportedBai.contains(tl.getBai())) {
                throw new BLException("bai.not.supported", "BAI: " + tl.getBai() + " is not supported by issuer");
            }
        }
        return PREPARED | NO_JOIN | READONLY;
    }
}
