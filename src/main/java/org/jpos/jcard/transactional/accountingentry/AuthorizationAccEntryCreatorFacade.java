/*
 * Entry point for authorization postings: each method builds a new international or local creator
 * and runs it on the context. The international creator gets an AccountManager over
 * ContextHelper.getDb(context).
 */
package org.jpos.jcard.transactional.accountingentry;

import java.util.List;

import org.jpos.ee.AccountManager;
import org.jpos.ee.BLException;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLException;
import org.jpos.jcard.helper.ContextHelper;
import org.jpos.transaction.Context;

public class AuthorizationAccEntryCreatorFacade {

    public List<GLEntry> createForIntAuth(Context context) throws BLException, GLException {
        return new ARIntAuthAccountingEntryCreator(new AccountManager(ContextHelper.getDb(context)))
                .createAccountingEntries(context);
    }

    public List<GLEntry> createForLocalAuth(Context context) throws BLException {
        return  new ARLocalAuthAccountingEntryCreator().createAccountingEntries(context);
    }
}
