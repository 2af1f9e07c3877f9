/*
 * Rejects a transaction whose country code, from request field 43.7, is excluded by the combined
 * white and black country lists of the card product, card and account usage limits. It reads the
 * three Optional limits stored in the context by the channel check. When field 43.7 is absent, it
 * passes without checking. A non-empty white list takes precedence, and the black list is
 * consulted only when the white list is empty. On rejection it sets RC and EXTRC before throwing.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.util.Optional;

import org.jpos.ee.BLException;
import org.jpos.ee.UsageLimit;
import org.jpos.iso.ISOMsg;
import org.jpos.jcard.helper.UsageLimitHelper;
import org.jpos.transaction.Context;

public class CheckUsageLimitPerCountry extends JCardTxnSupport {

    public CheckUsageLimitPerCountry() {
        super();
    }

    /**
     * commit and abort are empty because doPrepare always returns NO_JOIN, so the transaction
     * manager does not call them for this participant.
     */
    public void commit(long id, Serializable o) {}

    public void abort(long id, Serializable o) {}

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        ISOMsg request = (ISOMsg) ctx.get("REQUEST");
        assertNotNull(request, "sys.error.txn", "CheckUsageLimitByCountry: REQUEST not present");
        // These unchecked casts yield null if the channel check did not run first, and the nulls
        // are passed on to the helper as they are.
        var accountUsageLimit = (Optional<UsageLimit>) ctx.get("accountUsageLimit");
        var cardUsageLimit = (Optional<UsageLimit>) ctx.get("cardUsageLimit");
        var cardProductUsageLimit = (Optional<UsageLimit>) ctx.get("cardProductUsageLimit");
        if (!request.hasField("43.7")) {
            return PREPARED | NO_JOIN | READONLY;
        }
        String countryCode = request.getString("43.7");
        String whiteListCombined = UsageLimitHelper.getCombinedUsageLimitForStringList(
                cardProductUsageLimit,
                cardUsageLimit,
                accountUsageLimit,
                "whiteListCountries"
        );
        String blackListCombined = UsageLimitHelper.getCombinedUsageLimitForStringList(
                cardProductUsageLimit,
                cardUsageLimit,
                accountUsageLimit,
                "blackListCountries"
        );

        // Example: with white list "US,CA" and code "MX", the request is rejected. With white list
        // "US" and black list "US", code "US" passes, because the black list is never consulted.
        if (!whiteListCombined.isEmpty()) {
            if (!containsCode(whiteListCombined, countryCode)) {
                ctx.put("RC", "country.not.present.in.white.list");
                ctx.put("EXTRC", "Country not allowed because it is not present in white list");
                throw new BLException("country.not.present.in.white.list");
            }
        } else if (!blackListCombined.isEmpty()) {
            if (containsCode(blackListCombined, countryCode)) {
                ctx.put("RC", "country.is.present.in.black.list");
                ctx.put("EXTRC", "Country not allowed because it is present in black list");
                throw new BLException("country.is.present.in.black.list");
            }
        }
        return PREPARED | NO_JOIN | READONLY;
    }

    /**
     * Matches code only as a whole token, bounded by the string's ends or by a character that is
     * neither a letter nor a digit. For list "AUS,USA" and code "US", the hit at index 1 follows
     * 'A' and the hit at 4 precedes 'A', so the result is false.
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
            // Advancing by one rather than by the code's length also tries overlapping
            // occurrences.
            from = i + 1;
        }
        return false;
    }
}
