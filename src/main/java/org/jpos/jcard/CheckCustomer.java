/*
 * Looks up the cardholder for the transaction's PAN and checks that it is active and inside its
 * start/end validity window. On success it stores CARDHOLDER and ISSUER in the context. When an
 * expiration date is already in the context, the database lookup is skipped. Failures become
 * RC/EXTRC context entries and an ABORTED vote, and checkPoint runs after every outcome.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.util.Date;

import org.hibernate.ObjectNotFoundException;
import org.jpos.ee.BLException;
import org.jpos.ee.CardHolder;
import org.jpos.ee.CardHolderManager;
import org.jpos.ee.DB;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class CheckCustomer extends JCardTxnSupport {
    public int prepare (long id, Serializable context) {
        Context ctx = (Context) context;
        ISOMsg m    = (ISOMsg) ctx.get ("REQUEST");
        String pan  = ctx.getString ("PAN");
        String exp  = ctx.getString ("EXP");
        // Field 102, when present, replaces the PAN taken from the context as the cardholder
        // lookup key.
        if (m.hasField(102)) {
            pan = m.getString(102);
        }
        try {
            DB db = getDB (ctx);
            assertNotNull (db,         "sys.error.db", "db is null");
            assertNotNull (db.session(), "sys.error.db", "session is not open");
            assertNotNull (pan,          "missing.fields", "PAN is null");
            // Evaluated after the PAN null check, so a missing PAN still aborts even when an
            // expiration date is present.
            if (exp != null)
                // si recibo fecha de expiracion no hace check de tarjeta
                return PREPARED | NO_JOIN | READONLY;

            CardHolderManager chmgr = new CardHolderManager (db);
            CardHolder cardHolder  = chmgr.getByRealId (pan);

            assertNotNull  (cardHolder,
                "cardholder.not.found", "Cardholder not found on database"
            );

            assertTrue (
                cardHolder.isActive(), "cardholder.not.active",
                "Cardholder not activated"
            );

            // Stored before the date checks, so a cardholder outside its validity window is still
            // in the context when the transaction aborts.
            ctx.put ("CARDHOLDER", cardHolder);
            ctx.put ("ISSUER", cardHolder.getIssuer());

            assertNotNull (
                cardHolder.getStartDate(),
                "cardholder.not.configured",
                "invalid start date (cardholder)"
            );

            assertNotNull (
                cardHolder.getEndDate(),
                "cardholder.not.configured",
                "invalid end date (cardholder)"
            );

            // Uses the TIMESTAMP context entry when present, so the date checks follow the
            // transaction time rather than the clock.
            Date now = getTimestamp(ctx);

            // Both bounds are inclusive: a time equal to the start date or the end date passes.
            assertTrue (
                now.compareTo(cardHolder.getStartDate()) >= 0,
                "cardholder.not.active",
                "Cardholder not usable until " + cardHolder.getStartDate()
            );

            assertTrue (
                now.compareTo(cardHolder.getEndDate()) <= 0,
                "cardholder.expired",
                "Cardholder has expired on " + cardHolder.getEndDate()
            );

            // Not READONLY, unlike the early return, because CARDHOLDER and ISSUER were added to
            // the context.
            return PREPARED | NO_JOIN;
        } catch (ObjectNotFoundException e) {
            ctx.put ("RC", "card.not.found");
            ctx.put ("EXTRC", pan + " " + exp);
        } catch (BLException e) {
            ctx.put ("RC", e.getMessage());
            if (e.getDetail () !=  null)
                ctx.put ("EXTRC", e.getDetail ());
        } catch (Throwable t) {
            warn (t);
        }
        finally {
            checkPoint (ctx);
        }
        return ABORTED | NO_JOIN | READONLY;
    }

    public void commit (long id, Serializable context) { }
    public void abort (long id, Serializable context)  { }

    /**
     * Falls back to the current time when the context carries no TIMESTAMP.
     */
    private Date getTimestamp(Context ctx) {
        Date now = (Date) ctx.get("TIMESTAMP");
        if (now == null)
            now = new Date();
        return now;
    }
}
