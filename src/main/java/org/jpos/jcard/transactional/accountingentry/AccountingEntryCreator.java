/*
 * Turns a transaction Context into the general-ledger entries to post, failing with BLException or
 * GLException.
 */
package org.jpos.jcard.transactional.accountingentry;

import java.util.List;

import org.jpos.ee.BLException;
import org.jpos.gl.GLEntry;
import org.jpos.gl.GLException;
import org.jpos.transaction.Context;

public interface AccountingEntryCreator {
    List<GLEntry> createAccountingEntries(Context ctx) throws BLException, GLException;
}
