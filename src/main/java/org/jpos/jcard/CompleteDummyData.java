/*
 * Fills selected ISO fields of the request with fixed placeholder values. The context's REQUEST is
 * replaced by a modified clone, so the original message object is not changed. The field numbers
 * come from the comma-separated "fields" configuration entry.
 */
package org.jpos.jcard;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class CompleteDummyData extends JCardTxnSupport {

    /**
     * Keys are field numbers as strings. A configured field without an entry here is skipped.
     */
    private final Map<String, String> DUMMY_DATA_MAP = Map.ofEntries(
            new AbstractMap.SimpleEntry<String, String>("9", "61000000"),
            new AbstractMap.SimpleEntry<String, String>("10", "61000000"),
            new AbstractMap.SimpleEntry<String, String>("15", "2505"),
            new AbstractMap.SimpleEntry<String, String>("16", "2505"),
            new AbstractMap.SimpleEntry<String, String>("19", "032")
    );


    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        String fields = cfg.get("fields").toLowerCase();
        ISOMsg request = (ISOMsg) ctx.get("REQUEST");
        if (request == null) {
            throw new BLException("invalid.request");
        }
        ISOMsg requestClone = (ISOMsg) request.clone();

        // Example: "9, 15 ,x" trims to ["9","15","x"]. Fields 9 and 15 are set, overwriting any
        // value already present, and "x" is ignored.
        List<String> fieldsArray =
                Arrays.stream(fields.split(","))
                        .map(String::trim)
                        .collect(Collectors.toList());

        for (String key: fieldsArray){
            if (DUMMY_DATA_MAP.containsKey(key)){
                requestClone.set(key, DUMMY_DATA_MAP.get(key));
            }
        }
        // The clone replaces REQUEST so later participants see the filled fields.
        ctx.put("REQUEST", requestClone);
        return PREPARED | NO_JOIN;

    }
}
