/*
 * Runs CheckUsageLimitPerChannel on an e-commerce debit with a usage limit on the card, on the
 * card's product, on both or on neither, and reads the RC it leaves. check() builds the Context
 * the participant reads. It overrides getUsageLimitAccountManager with a manager whose
 * getByAccount answers null, so no account-level limit takes part and no database is used.
 */
package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;

import org.jpos.ee.Card;
import org.jpos.ee.CardProduct;
import org.jpos.ee.UsageLimit;
import org.jpos.ee.UsageLimitAccount;
import org.jpos.ee.UsageLimitAccountManager;
import org.jpos.ee.UsageLimitState;
import org.jpos.gl.FinalAccount;
import org.jpos.iso.PosDataCode;
import org.jpos.transaction.Context;
import org.junit.jupiter.api.Test;

/** The card's usage limit takes precedence over the card product's, and a rejection names its level. */
class CheckUsageLimitPerChannelTest {

    static UsageLimit ecommerce(UsageLimitState state) {
        UsageLimit ul = new UsageLimit();
        ul.setAllowEcommerce(state);
        return ul;
    }

    static String check(UsageLimit cardLimit, UsageLimit productLimit) {
        Card card = new Card();
        card.setUsageLimit(cardLimit);
        CardProduct product = new CardProduct();
        product.setUsageLimit(productLimit);
        byte[] pdc = new byte[16];
        // Only the POS environment word at offset 8 is set, to E_COMMERCE, so allowEcommerce is
        // the setting the limits are tested on.
        ByteBuffer.wrap(pdc).putInt(8, PosDataCode.POSEnvironment.E_COMMERCE.intValue());
        Context ctx = new Context();
        ctx.put("PCODE", "000000");
        ctx.put("POS_DATA_CODE", PosDataCode.valueOf(pdc));
        ctx.put("CARD", card);
        ctx.put("ACCOUNT", new FinalAccount());
        ctx.put("CARDPRODUCT", product);
        new CheckUsageLimitPerChannel() {
            @Override
            protected UsageLimitAccountManager getUsageLimitAccountManager(Context c) {
                return new UsageLimitAccountManager(null) {
                    @Override
                    public UsageLimitAccount getByAccount(FinalAccount account) {
                        return null;
                    }
                };
            }
        }.prepare(1L, ctx);
        // The participant sets no RC when it approves, hence the "approved" default.
        return ctx.getString("RC", "approved");
    }

    @Test
    void cardLimitWinsOverProductLimit() {
        // A card limit of ALLOWED wins over a product REJECTED, and a card REJECTED wins over a
        // product ALLOWED. With no card limit, the product's REJECTED applies under its own code.
        // With neither limit set, the result is invalid.usagelimit.
        assertEquals("approved", check(ecommerce(UsageLimitState.ALLOWED), ecommerce(UsageLimitState.REJECTED)));
        assertEquals("not.allowed.card.usagelimit", check(ecommerce(UsageLimitState.REJECTED), ecommerce(UsageLimitState.ALLOWED)));
        assertEquals("not.allowed.cardproduct.usagelimit", check(null, ecommerce(UsageLimitState.REJECTED)));
        assertEquals("invalid.usagelimit", check(null, null));
    }
}
