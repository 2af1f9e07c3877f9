/*
 * Transaction participant that maps the request's acquiring institution code to an Acquirer record
 * and stops the transaction when no record matches.
 */
package org.jpos.jcard;

import org.jpos.cmf.CMFField;
import org.jpos.ee.Acquirer;
import org.jpos.ee.AcquirerManager;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

/**
 * Puts the ACQUIRER of the acquiring institution the request carries (the one CreateTranLog stores in TranLog.acquirer)
 */
public class CheckAcquirer extends JCardTxnSupport {

    @Override
    protected int doPrepare (long id, Context ctx) throws Exception {
        ISOMsg m = (ISOMsg) ctx.get ("REQUEST");
        // A request without the field is looked up under "000000".
        String institutionId = CMFField.CMF_ACQUIRING_INSTITUTION_IDENTIFICATION_CODE.get(m, "000000");
        Acquirer acquirer = new AcquirerManager(getDB(ctx)).getAcquirerByInstitutionId(institutionId);
        assertNotNull (acquirer, "invalid.request", "Unknown acquirer " + institutionId);
        ctx.put ("ACQUIRER", acquirer);
        // NO_JOIN keeps this participant out of the commit and abort calls, since it has nothing
        // to undo.
        return PREPARED | NO_JOIN | READONLY;
    }
}
