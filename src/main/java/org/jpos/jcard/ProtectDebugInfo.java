/*
 * Masks sensitive card data in the transaction context so that later debug logging does not expose
 * it. As an AbortParticipant it joins both the prepare and prepare-for-abort paths, so the masking
 * runs on commit and on abort alike. The REQUEST message is replaced by a masked clone, the
 * RESPONSE is masked in place, and the raw PAN and EXP entries are dropped.
 */
package org.jpos.jcard;

import java.io.Serializable;

import org.jpos.ee.Constants;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;
import org.jpos.transaction.TxnSupport;

/**
 * Examines TXN context and changes fields that should not be in debug logs
 * (card numbers, expiration, pin, etc)
 */
public class ProtectDebugInfo extends TxnSupport implements Constants,
        AbortParticipant {

    /**
     * Returning PREPARED without NO_JOIN keeps this participant in the transaction so commit is
     * called; READONLY marks it as not changing persistent state.
     */
    @Override
    public int prepare(long id, Serializable o) {
        return PREPARED | READONLY;
    }

    /**
     * Same result on the abort path, so abort() runs and the data is masked even for failed
     * transactions.
     */
    @Override
    public int prepareForAbort(long id, Serializable o) {
        return PREPARED | READONLY;
    }

    @Override
    public void commit(long id, Serializable o) {
        protect((Context) o);
    }

    @Override
    public void abort(long id, Serializable o) {
        protect((Context) o);
    }

    private void protect(Context ctx) {
        // REQUEST is cloned and the clone is stored back, so the masked copy replaces the context
        // entry while the original object is not modified.
        ISOMsg m = (ISOMsg) ctx.get("REQUEST");
        if (m != null) {
            m = (ISOMsg) m.clone();
            ctx.put("REQUEST", m);
            protect(m);
        }
        // The instanceof check skips a missing or non-ISOMsg RESPONSE; unlike REQUEST it is masked
        // in place, not cloned.
        if(ctx.get("RESPONSE") instanceof ISOMsg) {
            protect( (ISOMsg) ctx.get("RESPONSE") );
        }
        ctx.remove("PAN");
        ctx.remove("EXP");
    }
    
    private void protect(ISOMsg m) {
        if (m != null) {
            // Covers fields 2, 14, 35, 45, 52, 55 and 126; 49.2 is overwritten with a fixed "---"
            // only when present.
            m.set(2, protect(m.getString(2)));
            m.set(14, protect(m.getString(14)));
            m.set(35, protect(m.getString(35)));
            m.set(45, protect(m.getString(45)));
            m.set(52, protect(m.getString(52)));
            m.set(55, protect(m.getString(55)));
            if (m.hasField("49.2"))
                m.set("49.2", "---");
            m.set(126, protect(m.getString(126)));
        }
    }

    private String protect(String s) {
        // Null passes through unchanged, so an absent field is not masked.
        return s != null ? ISOUtil.protect(s) : s;
    }
}
