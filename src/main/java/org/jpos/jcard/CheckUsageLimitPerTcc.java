/*
 * Rejects a transaction whose TCC from the context appears in the combined "bannedTcc" list of the
 * three usage limits stored by the channel check. Unlike the MCC check, a missing TCC is
 * tolerated: the check is skipped when TCC is null or the combined list is empty. On a match it
 * sets RC and EXTRC and throws.
 */
package org.jpos.jcard;

import java.util.Objects;
import java.util.Optional;

import org.jpos.ee.BLException;
import org.jpos.ee.UsageLimit;
import org.jpos.jcard.helper.UsageLimitHelper;
import org.jpos.transaction.Context;

public class CheckUsageLimitPerTcc extends JCardTxnSupport {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        var tcc = (String) ctx.get("TCC");
        var accountUsageLimit = (Optional<UsageLimit>) ctx.get("accountUsageLimit");
        var cardUsageLimit = (Optional<UsageLimit>) ctx.get("cardUsageLimit");
        var cardProductUsageLimit = (Optional<UsageLimit>) ctx.get("cardProductUsageLimit");
        String bannedTcc = UsageLimitHelper.getCombinedUsageLimitForStringList(
                cardProductUsageLimit,
                cardUsageLimit,
                accountUsageLimit,
                "bannedTcc"
        );
        // An empty TCC string also passes, because containsCode returns false for an empty code.
        if (Objects.nonNull(tcc) && !bannedTcc.isEmpty()) {
            if (containsCode(bannedTcc, tcc)) {
                ctx.put("RC", "not.allowed.tcc.usagelimit");
                ctx.put("EXTRC", "not.allowed.tcc.usagelimit");
                throw new BLException("not.allowed.tcc.usagelimit");
            }
        }
        return PREPARED | NO_JOIN | READONLY;
    }

    /**
     * Token match example: in list "R,T", code "T" matches at index 2 because it follows a comma
     * and ends the string.
     */
    private static boolean containsCode(String list, String code) {
        if (list == null || code == null || code.isEmpty())
            return false;
        int from = 0;
        int i;
        while ((i = list.indexOf(code, from)) >= 0) {
            int end = i + code.length();
            boolean startOk = i == 0 || !Character.isLetterOrDigit(list.charAt(i - 1));
            boolean endOk = end == list.length() || !Character.isLetterOrDigit(list.charAt(end));
            if (startOk && endOk)
                return true;
            from = i + 1;
        }
        return false;
    }
}
