/*
 * Resolves the general-ledger final account for each of five tax types by looking up the system
 * configuration key mapped to it, and returns a new EnumMap keyed by tax type on every call.
 */
package org.jpos.jcard.sicore;

import java.util.EnumMap;
import java.util.Map;

import org.jpos.ee.AccountManager;
import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLException;
import org.jpos.jcard.conversion.TaxType;

public class SicoreTaxAccountsProvider {

    final static EnumMap<TaxType, String> taxesAccountsCodes = new EnumMap<>(TaxType.class);

    static {
        taxesAccountsCodes.put(TaxType.AR_LEY_27541, "GL_LEY_27541_ACCT");
        taxesAccountsCodes.put(TaxType.AR_RET_IIBB, "GL_RET_IIBB_ACCT");
        taxesAccountsCodes.put(TaxType.AR_RG_4240, "GL_RG4240_ACCT");
        taxesAccountsCodes.put(TaxType.AR_RG_4815, "GL_RG4815_ACCT");
        taxesAccountsCodes.put(TaxType.AR_RG_5272, "GL_RG5272_ACCT");
    }

    public Map<TaxType, FinalAccount> get(DB db) throws BLException, GLException {
        AccountManager accountManager = new AccountManager(db);

        EnumMap<TaxType, FinalAccount> taxesAccounts = new EnumMap<>(TaxType.class);

        // One AccountManager lookup per mapped tax type, in enum declaration order; an exception
        // from any lookup ends the call and no partial map is returned.
        for (Map.Entry<TaxType, String> taxAccountCode : taxesAccountsCodes.entrySet()) {
            taxesAccounts.put(
                    taxAccountCode.getKey(),
                    accountManager.findFinalAcctBySysConfigKey(taxAccountCode.getValue())
            );
        }

        return taxesAccounts;
    }
}
