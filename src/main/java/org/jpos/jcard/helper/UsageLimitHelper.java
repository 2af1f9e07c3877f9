/*
 * Merges the usage limits set at card, account and card-product level into one UsageLimitDTO. For
 * each channel, getCombinedUsageLimitPerChannel takes the first state that is not UNDEFINED,
 * checking card, then account, then card product, and records which level supplied it. The four
 * comma-separated lists (banned MCC, banned TCC, country black list and white list) are instead
 * merged as a union of all three levels, so an entry at any level is kept. An empty Optional adds
 * UNDEFINED or an empty set.
 */
package org.jpos.jcard.helper;

import static org.jpos.ee.UsageLimitState.UNDEFINED;
import static org.jpos.jcard.helper.TransactionChannelHelper.TransactionChannelType.ATM_OPERATION;
import static org.jpos.jcard.helper.TransactionChannelHelper.TransactionChannelType.ATM_WITHDRAWAL;
import static org.jpos.jcard.helper.TransactionChannelHelper.TransactionChannelType.CHIP_PURCHASE;
import static org.jpos.jcard.helper.TransactionChannelHelper.TransactionChannelType.ECOMMERCE;
import static org.jpos.jcard.helper.TransactionChannelHelper.TransactionChannelType.MAGNETIC_STRIPE_PURCHASE;
import static org.jpos.jcard.helper.TransactionChannelHelper.TransactionChannelType.OCT;
import static org.jpos.jcard.helper.TransactionChannelHelper.TransactionChannelType.PURCHASE_CONTACTLESS;
import static org.jpos.jcard.helper.UsageLimitHelper.UsageLimitLevel.ACCOUNT;
import static org.jpos.jcard.helper.UsageLimitHelper.UsageLimitLevel.CARDPRODUCT;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.jpos.ee.UsageLimit;
import org.jpos.ee.UsageLimitState;
import org.jpos.jcard.dto.UsageLimitDTO;

public class UsageLimitHelper {

    /**
     * These keys choose which list getListPerType reads; callers pass them as listIdentifier.
     */
    public static final String WHITE_LIST_COUNTRIES = "whiteListCountries";
    public static final String BLACK_LIST_COUNTRIES = "blackListCountries";
    public static final String BANNED_MCC           = "bannedMcc";
    public static final String BANNED_TCC           = "bannedTcc";

    public static UsageLimitDTO getCombinedUsageLimit(Optional<UsageLimit> cardUsageLimit,
                                                      Optional<UsageLimit> accountUsageLimit,
                                                      Optional<UsageLimit> cardProductUsageLimit) {
        var usageLimitResult = new UsageLimitDTO();

        // Each channel is resolved on its own, so e-commerce can come from the card while ATM
        // withdrawal comes from the account.
        usageLimitResult.setAllowEcommerce(getCombinedUsageLimitPerChannel(ECOMMERCE, cardUsageLimit, accountUsageLimit, cardProductUsageLimit));
        usageLimitResult.setAllowPurchaseChip(getCombinedUsageLimitPerChannel(CHIP_PURCHASE, cardUsageLimit, accountUsageLimit, cardProductUsageLimit));
        usageLimitResult.setAllowPurchaseContactless(getCombinedUsageLimitPerChannel(PURCHASE_CONTACTLESS, cardUsageLimit, accountUsageLimit, cardProductUsageLimit));
        usageLimitResult.setAllowPurchaseMagneticStripe(getCombinedUsageLimitPerChannel(MAGNETIC_STRIPE_PURCHASE, cardUsageLimit, accountUsageLimit, cardProductUsageLimit));
        usageLimitResult.setAllowAtmOperation(getCombinedUsageLimitPerChannel(ATM_OPERATION, cardUsageLimit, accountUsageLimit, cardProductUsageLimit));
        usageLimitResult.setAllowAtmWithdrawal(getCombinedUsageLimitPerChannel(ATM_WITHDRAWAL, cardUsageLimit, accountUsageLimit, cardProductUsageLimit));
        usageLimitResult.setAllowOct(getCombinedUsageLimitPerChannel(OCT, cardUsageLimit, accountUsageLimit, cardProductUsageLimit));

        // Arguments go in the list method's order (product, card, account), which is not the
        // per-channel order; a set union gives the same result either way.
        usageLimitResult.setBannedMccList(getCombinedUsageLimitForStringList(cardProductUsageLimit, cardUsageLimit, accountUsageLimit, BANNED_MCC));
        usageLimitResult.setCountriesBlackList(getCombinedUsageLimitForStringList(cardProductUsageLimit, cardUsageLimit, accountUsageLimit, BLACK_LIST_COUNTRIES));
        usageLimitResult.setCountriesWhiteList(getCombinedUsageLimitForStringList(cardProductUsageLimit, cardUsageLimit, accountUsageLimit, WHITE_LIST_COUNTRIES));
        usageLimitResult.setBannedTccList(getCombinedUsageLimitForStringList(cardProductUsageLimit, cardUsageLimit, accountUsageLimit, BANNED_TCC));

        return usageLimitResult;
    }

    public static UsageLimitResult getCombinedUsageLimitPerChannel(TransactionChannelHelper.TransactionChannelType type, Optional<UsageLimit> cardUsageLimit, Optional<UsageLimit> accountUsageLimit, Optional<UsageLimit> cardProductUsageLimit) {

        var cardAllowance        = isChannelAllowed(cardUsageLimit, type);
        var accountAllowance     = isChannelAllowed(accountUsageLimit, type);
        var cardProductAllowance = isChannelAllowed(cardProductUsageLimit, type);

        // Precedence example: card UNDEFINED, and account and product both defined, gives level
        // ACCOUNT with the account's state; the product's state is ignored.
        if (!cardAllowance.equals(UsageLimitState.UNDEFINED)) {
            return new UsageLimitResult(UsageLimitLevel.CARD, cardAllowance);
        } else if (!accountAllowance.equals(UsageLimitState.UNDEFINED)) {
            return new UsageLimitResult(ACCOUNT, accountAllowance);
        } else if (!cardProductAllowance.equals(UsageLimitState.UNDEFINED)) {
            return new UsageLimitResult(CARDPRODUCT, cardProductAllowance);
        } else {
            // A null level means no level defined this channel, so code that reads getLevel must
            // handle null.
            return new UsageLimitResult(null, UsageLimitState.UNDEFINED);
        }
    }

    /**
     * Produces one comma-separated string with duplicates removed. For example, product "AR, BR"
     * and card "BR,CL" give the set {AR, BR, CL} and text such as "AR, BR, CL", in HashSet order,
     * which is not fixed. Empty sets at every level give "".
     */
    public static String getCombinedUsageLimitForStringList(Optional<UsageLimit> cardProductUsageLimit, Optional<UsageLimit> cardUsageLimit, Optional<UsageLimit> accountUsageLimit, String listIdentifier) {
        var combinedSet = new HashSet<String>();
        combinedSet.addAll(cardProductUsageLimit.map(cul -> getListPerType(listIdentifier, cul)).map(UsageLimitHelper::getSetFromString).orElse(Collections.emptySet()));
        combinedSet.addAll(cardUsageLimit.map(cul -> getListPerType(listIdentifier, cul)).map(UsageLimitHelper::getSetFromString).orElse(Collections.emptySet()));
        combinedSet.addAll(accountUsageLimit.map(cul -> getListPerType(listIdentifier, cul)).map(UsageLimitHelper::getSetFromString).orElse(Collections.emptySet()));

        // HashSet.toString gives "[a, b]"; the regex strips only the leading "[" and trailing "]",
        // leaving ", " as the separator.
        return combinedSet.toString().replaceAll("(^\\[|\\]$)", "");
    }

    private static Set<String> getSetFromString(String listText) {
        // Splitting on commas with surrounding whitespace turns "AR , BR" into AR and BR; a null
        // list gives an empty set.
        return listText == null ? Collections.emptySet() : new HashSet<>(Arrays.asList(listText.split("\\s*,\\s*")));
    }

    /**
     * An unknown list identifier returns "" rather than null.
     */
    private static String getListPerType(String listType, UsageLimit usageLimit) {
        switch (listType) {
            case WHITE_LIST_COUNTRIES:
                return usageLimit.getCountriesWhiteList();
            case BLACK_LIST_COUNTRIES:
                return usageLimit.getCountriesBlackList();
            case BANNED_MCC:
                return usageLimit.getBannedMccList();
            case BANNED_TCC:
                return usageLimit.getBannedTccList();
            default:
                return "";
        }
    }

    /**
     * Maps the channel to its UsageLimit getter. An empty Optional, or a getter that returns null
     * (Optional.map then gives empty), results in UNDEFINED.
     */
    private static UsageLimitState isChannelAllowed(Optional<UsageLimit> usageLimit, TransactionChannelHelper.TransactionChannelType type) {

        switch (type) {

            case ECOMMERCE:
                return usageLimit.map(UsageLimit::getAllowEcommerce)
                        .orElse(UNDEFINED);

            case CHIP_PURCHASE:
                return usageLimit.map(UsageLimit::getAllowPurchaseChip)
                        .orElse(UNDEFINED);

            case PURCHASE_CONTACTLESS:
                return usageLimit.map(UsageLimit::getAllowPurchaseContactless)
                        .orElse(UNDEFINED);

            case MAGNETIC_STRIPE_PURCHASE:
                return usageLimit.map(UsageLimit::getAllowPurchaseMagneticStripe)
                        .orElse(UNDEFINED);

            case ATM_OPERATION:
                return usageLimit.map(UsageLimit::getAllowAtmOperation)
                        .orElse(UNDEFINED);

            case ATM_WITHDRAWAL:
                return usageLimit.map(UsageLimit::getAllowAtmWithdrawal)
                        .orElse(UNDEFINED);

            case OCT:
                return usageLimit.map(UsageLimit::getAllowOct)
                        .orElse(UNDEFINED);

            default:
                return UNDEFINED;
        }
    }

    /**
     * Pairs the resolved state with the level that supplied it; level is null when every level was
     * UNDEFINED.
     */
    public static class UsageLimitResult {

        private UsageLimitLevel level;
        private UsageLimitState state;

        public UsageLimitResult(UsageLimitLevel level, UsageLimitState state) {
            this.level = level;
            this.state = state;
        }

        public UsageLimitLevel getLevel() {
            return level;
        }

        public void setLevel(UsageLimitLevel level) {
            this.level = level;
        }

        public UsageLimitState getState() {
            return state;
        }

        public void setState(UsageLimitState state) {
            this.state = state;
        }
    }

    /**
     * Declaration order here is not the lookup precedence, which is card, then account, then card
     * product.
     */
    public enum UsageLimitLevel {
        ACCOUNT,
        CARD,
        CARDPRODUCT
    }
}
