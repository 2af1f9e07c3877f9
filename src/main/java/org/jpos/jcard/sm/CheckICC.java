/*
 * Starts the EMV checks by unpacking the hex in field 55 into a TLVList and requiring the ARQC
 * tag. It stores the list, an EMVContext and that context's issuer application data in the context
 * for later steps. It then asks the security module client to verify the ARQC and records
 * CHECK_ICC_RESULT. The result is SUCCESS, FAILED, UNREALIZED when the module throws, or NOT_FOUND
 * when field 55 is absent. The client is obtained in setConfiguration, which has to run before
 * doPrepare.
 */
package org.jpos.jcard.sm;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.core.Environment;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.ISOUtil;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.emv.EmvConstants;
import org.jpos.jcard.sm.client.SMClient;
import org.jpos.security.SMException;
import org.jpos.tlv.TLVList;
import org.jpos.transaction.Context;
import org.jpos.util.NameRegistrar;

public class CheckICC extends JCardTxnSupport {

    public static final String CHECK_ICC_RESULT = "CHECK_ICC_RESULT";
    protected SMClient smClient;

    @Override
    protected int doPrepare(long id, Context ctx) throws ISOException, BLException {
        ISOMsg m = (ISOMsg) ctx.get("REQUEST");

        if (!m.hasField(55)) {
            ctx.put(CHECK_ICC_RESULT, ValidationResult.NOT_FOUND);
            return PREPARED | NO_JOIN | READONLY;
        }

        TLVList tlv = getEMVData(ctx, m.getString(55));
        // Stored before verification, so later steps can read the tags whatever the ARQC result.
        ctx.put("REQUEST_ICC_DATA", tlv);
        String pan = ctx.getString("PAN");
        EMVContext emvContext = new EMVContext(tlv);
        ctx.put("EMV_CONTEXT", emvContext);
        ctx.put("ISSUER_APP_DATA", emvContext.getIad());
        validateARQC(ctx, pan, emvContext);
        return PREPARED | NO_JOIN | READONLY;
    }

    private TLVList getEMVData(Context ctx, String data) throws BLException {
        TLVList tlv = new TLVList();
        try {
            // Bad hex or a malformed TLV structure is logged and reported as 'Invalid ICC data',
            // which leaves doPrepare as a BLException.
            tlv.unpack(ISOUtil.hex2byte(data));
        } catch (Exception e) {
            ctx.log(e.getMessage());
            throw new BLException("invalid.request", "Invalid ICC data");
        }
        // 0x9F26: application cryptogram (ARQC)
        assertTrue(tlv.hasTag(EmvConstants.ARQC_TAG), "invalid.request", "ARQC not present");
        return tlv;
    }

    private void validateARQC(Context ctx, String pan, EMVContext emvContext) {
        try {
            boolean result = smClient.verifyARQC(pan, emvContext);
            ctx.put(CHECK_ICC_RESULT, result ? ValidationResult.SUCCESS : ValidationResult.FAILED);
        } catch (SMException e) {
            ctx.log(e);
            // UNREALIZED keeps a module failure apart from a cryptogram that failed verification.
            ctx.put(CHECK_ICC_RESULT, ValidationResult.UNREALIZED);
        }
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        SMClientProvider smClientProvider = new SMClientProvider(Environment.getEnvironment());
        try {
            smClient = smClientProvider.get();
        } catch (NameRegistrar.NotFoundException e) {
            // A missing registration therefore fails at configuration time.
            throw new ConfigurationException(e);
        }
    }
}
