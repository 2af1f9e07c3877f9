/*
 * Requires the request's jPOS CMF version field to be present and listed when "valid-versions" is
 * configured. Without that setting, every request passes. setConfiguration stores the raw list,
 * and doPrepare splits it on each call.
 */
package org.jpos.jcard;

import java.io.Serializable;
import java.util.Arrays;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;

public class CheckVersion extends JCardTxnSupport {
    /**
     * Stays null unless configured, and null turns the version check off.
     */
    String validVersions = null;

    public CheckVersion() {
        super();
    }
    public int doPrepare(long id, Context ctx) throws BLException {
        if (validVersions != null) {
            ISOMsg m = (ISOMsg) ctx.get("REQUEST");
            assertNotNull(m, "invalid.request");
            String version = m.getString(JPF_VERSION);
            assertTrue
                (version != null && version.length() > 0,
                    "invalid.request", "jPOS CMF version not specified");

            // The list splits on runs of whitespace or commas, so "2.0, 2.1 3.0" gives three
            // entries. The request's version must equal one of them exactly.
            assertTrue
                (Arrays.asList(validVersions.split("[\\s,]+")).contains(version),
                    "invalid.request", "Version " + version + " not supported");
        }
        return PREPARED | NO_JOIN | READONLY;
    }
    public void commit(long id, Serializable context) { }
    public void abort(long id, Serializable context) { }
    public void setConfiguration (Configuration cfg)
            throws ConfigurationException {
        super.setConfiguration (cfg);
        // A missing key yields null, which leaves the check disabled.
        validVersions = cfg.get ("valid-versions", null);
    }
}
