/*
 * Checks whether the transaction's channel is allowed by the usage limits set on the account, the
 * card and the card product. The channel is derived from the POS data code and the processing
 * code. doPrepare reads the required context entries and looks up the account's limit through a
 * manager built on the transaction's DB. It stores all three optional limits in the context,
 * combines them for the channel, and throws a BLException when the combined state is undefined or
 * rejected. The country, MCC and TCC participants read the three context keys written here, so
 * this check must run before them.
 */
package org.jpos.jcard;

import java.util.Optional;

import org.jpos.ee.BLException;
import org.jpos.ee.Card;
import org.jpos.ee.CardProduct;
import org.jpos.ee.UsageLimit;
import org.jpos.ee.UsageLimitAccount;
import org.jpos.ee.UsageLimitAccountManager;
import org.jpos.ee.UsageLimitState;
import org.jpos.gl.FinalAccount;
import org.jpos.iso.PosDataCode;
import org.jpos.jcard.helper.TransactionChannelHelper;
import org.jpos.jcard.helper.UsageLimitHelper;
import org.jpos.transaction.Context;

public class CheckUsageLimitPerChannel extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        var pcode = (String) ctx.get("PCODE");
        assertNotNull(pcode, "PCODE cant be null");
        var pdc = (PosDataCode) ctx.get("POS_DATA_CODE");
        assertNotNull(pdc, "PDC cant be null");
        var type = TransactionChannelHelper.getTransactionChannel(pdc,pcode);
        var card = (Card) ctx.get("CARD");
        assertNotNull(card, "CARD cant be null");
        var account = (FinalAccount) ctx.get("ACCOUNT");
        assertNotNull(account, "ACCOUNT cant be null");
        var cardProduct = (CardProduct) ctx.get("CARDPRODUCT");
        assertNotNull(cardProduct, "CARDPRODUCT cant be null");
        var accountManager = getUsageLimitAccountManager(ctx);
        // Wrapping the lookup makes a null result an empty Optional, so the map on the next line
        // yields an empty account limit instead of failing.
        var usageLimitAccount = Optional.ofNullable(accountManager.getByAccount(account));
        Optional<UsageLimit> accountUsageLimit = usageLimitAccount.map(UsageLimitAccount::getUsageLimit);
        var cardUsageLimit = Optional.ofNullable(card.getUsageLimit());
        var cardProductUsageLimit = Optional.ofNullable(cardProduct.getUsageLimit());
        // The limits are stored before the check runs, so the entries are already in the context
        // even when checkUsage throws.
        addUsagesLimitToContext(ctx, accountUsageLimit, cardUsageLimit, cardProductUsageLimit);
        // The helper merges the three limits for this channel into one result with a state and the
        // level (account, card product or card) that decided it.
        var usageLimitResult = UsageLimitHelper.getCombinedUsageLimitPerChannel(type,cardUsageLimit,accountUsageLimit,cardProductUsageLimit);
        checkUsage(usageLimitResult);

        return PREPARED | READONLY;
    }

    private void addUsagesLimitToContext(
            Context ctx,
            Optional<UsageLimit> accountUsageLimit,
            Optional<UsageLimit> cardUsageLimit,
            Optional<UsageLimit> cardProductUsageLimit) {

        ctx.put("accountUsageLimit", accountUsageLimit);
        ctx.put("cardUsageLimit", cardUsageLimit);
        ctx.put("cardProductUsageLimit", cardProductUsageLimit);
    }

    /**
     * UNDEFINED fails with invalid.usagelimit, and REJECTED fails with a code naming the level
     * that rejected. Any other state returns without throwing.
     */
    private void checkUsage(UsageLimitHelper.UsageLimitResult usageLimitResult) throws BLException {

        if (usageLimitResult.getState().equals(UsageLimitState.UNDEFINED)){
            throw new BLException("invalid.usagelimit", "Transaction usage limit not configured");
        }

        if (usageLimitResult.getState().equals(UsageLimitState.REJECTED)){
            switch (usageLimitResult.getLevel()){
                case ACCOUNT:
                    throw new BLException(
                            "not.allowed.account.usagelimit",
                            "Transaction not allowed due to Account usage limit settings");
                case CARDPRODUCT:
                    throw new BLException(
                            "not.allowed.cardproduct.usagelimit",
                            "Transaction not allowed due to Card Product usage limit settings");
                case CARD:
                    throw new BLException(
                            "not.allowed.card.usagelimit",
                            "Transaction not allowed due to Card usage limit settings");
            }
        }
    }

    /**
     * Protected so a subclass can supply its own manager. Each call builds a new one on the
     * context's DB.
     */
    protected UsageLimitAccountManager getUsageLimitAccountManager(Context ctx) {
        return new UsageLimitAccountManager(getDB(ctx));
    }
}
