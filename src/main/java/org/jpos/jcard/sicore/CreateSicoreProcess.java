package org.jpos.jcard.sicore;

import java.time.LocalDateTime;

import org.jpos.ee.CaptureDate;
import org.jpos.ee.SicoreProcess;
import org.jpos.ee.SicoreProcessManager;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.transaction.Context;
import org.jpos.util.NameRegistrar;

/** Saves the Sicore process of the request (ctx SICORE_PROCESS) and puts CAPTURE_DATE, the post date of its accounting entry. */
public class CreateSicoreProcess extends JCardTxnSupport {
    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        SicoreProcess process = new SicoreProcess();
        process.setLastUpdated(LocalDateTime.now());
        new SicoreProcessManager(getDB(ctx)).save(process);
        ctx.put("SICORE_PROCESS", process);
        ctx.put("CAPTURE_DATE", ((CaptureDate) NameRegistrar.get(cfg.get("capture-date", "capture-date"))).getCaptureDate());
        return PREPARED | NO_JOIN | READONLY;
    }
}
