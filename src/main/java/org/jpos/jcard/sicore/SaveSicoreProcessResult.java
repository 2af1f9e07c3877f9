/*
 * Records the outcome of a SICORE run on the SicoreProcess from the context and persists it
 * through a SicoreProcessManager built on the context's DB. On prepare it marks the process
 * successful, saves it and links each report transaction's tranlog to it; on abort it marks the
 * process failed with the context's RC and EXTRC, saves it and clears those links. prepareForAbort
 * handles a transaction that is already aborting: it saves the failure and returns NO_JOIN, so
 * abort is not called on this participant afterwards.
 */
package org.jpos.jcard.sicore;

import java.io.Serializable;

import org.jpos.ee.SicoreProcess;
import org.jpos.ee.SicoreProcessManager;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.sicore.model.SicoreReport;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;

public class SaveSicoreProcessResult extends JCardTxnSupport implements AbortParticipant {

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        assertNotNull(
                ctx.get("SICORE_PROCESS"),
                "sys.error.txn",
                "Sicore process not present in ctx"
        );

        assertNotNull(
                ctx.get("SICORE_DATA"),
                "sys.error.txn",
                "Sicore data not present in ctx"
        );

        SicoreProcess process = (SicoreProcess) ctx.get("SICORE_PROCESS");
        SicoreReport report = (SicoreReport) ctx.get("SICORE_DATA");

        process.success();
        getProcessManager(ctx).update(process);
        report.getTransactions()
                .forEach(txn -> txn.getTranlog().setSicoreProcess(process));

        // READONLY signals that this step leaves the context unchanged.
        return PREPARED | READONLY;
    }

    @Override
    public void abort(long id, Serializable context) {
        Context ctx = (Context) context;

        try {
            assertNotNull(
                    ctx.get("SICORE_PROCESS"),
                    "sys.error.txn",
                    "Sicore process not present in ctx"
            );

            assertNotNull(
                    ctx.get("SICORE_DATA"),
                    "sys.error.txn",
                    "Sicore data not present in ctx"
            );

            SicoreProcess process = (SicoreProcess) ctx.get("SICORE_PROCESS");
            SicoreReport report = (SicoreReport) ctx.get("SICORE_DATA");

            saveFailedProcess(ctx, process);

            report.getTransactions()
                    .forEach(txn -> txn.getTranlog().setSicoreProcess(null));
        } catch (Exception ex) {
            // Any failure, a missing process or data included, is only logged by message, so abort
            // never throws.
            ctx.log(ex.getMessage());
        }


    }

    @Override
    public int prepareForAbort(long id, Serializable context) {
        Context ctx = (Context) context;
        SicoreProcess process = (SicoreProcess) ctx.get("SICORE_PROCESS");

        // With no process there is nothing to save; RC and EXTRC describe the cause and the
        // participant does not join.
        if (process == null) {
            ctx.put("RC", "sys.error.txn");
            ctx.put("EXTRC", "Sicore process not present in ctx");

            return ABORTED | NO_JOIN;
        }

        saveFailedProcess(ctx, process);

        return PREPARED | NO_JOIN | READONLY;
    }

    private void saveFailedProcess(Context ctx, SicoreProcess process) {
        // RC and EXTRC are whatever earlier participants left in the context, and are null when
        // absent.
        process.failed((String) ctx.get("RC"), (String) ctx.get("EXTRC"));
        getProcessManager(ctx).update(process);
    }

    /**
     * A new manager on each call, bound to the context's DB; protected so it can be overridden.
     */
    protected SicoreProcessManager getProcessManager(Context ctx) {
        return new SicoreProcessManager(getDB(ctx));
    }

}
