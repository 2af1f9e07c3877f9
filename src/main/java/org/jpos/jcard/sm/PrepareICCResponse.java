/*
 * Transaction participant that puts EMV response data, an ARPC plus tags copied from the request,
 * into the context for chip transactions. On the normal path it builds a success ARPC when the POS
 * data code is EMV and the request carries field 55. On the abort path it builds a failure ARPC
 * only when the ICC check had succeeded. Both paths need REQUEST_ICC_DATA, PAN and EMV_CONTEXT
 * already in the context, and both return PREPARED | NO_JOIN.
 */
package org.jpos.jcard.sm;

import java.util.Optional;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.core.Environment;
import org.jpos.ee.BLException;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.PosDataCode;
import org.jpos.jcard.JCardTxnSupport;
import org.jpos.jcard.emv.EmvConstants;
import org.jpos.jcard.sm.client.SMClient;
import org.jpos.security.SMException;
import org.jpos.tlv.TLVList;
import org.jpos.transaction.AbortParticipant;
import org.jpos.transaction.Context;
import org.jpos.util.NameRegistrar;

public class PrepareICCResponse extends JCardTxnSupport implements AbortParticipant {

    protected SMClient smClient;

    @Override
    protected int doPrepare(long id, Context ctx) throws BLException {
        ISOMsg m = (ISOMsg) ctx.get("REQUEST");
        PosDataCode pdc = (PosDataCode) ctx.get("POS_DATA_CODE");
        if (pdc != null && pdc.isEMV()) {
            if (!m.hasField(55))
                return PREPARED | NO_JOIN;
            buildARPC(ctx, true);
        }
        return PREPARED | NO_JOIN;
    }

    private void buildARPC(Context ctx, boolean success) throws BLException {
        TLVList tlv = (TLVList) ctx.get("REQUEST_ICC_DATA");
        String pan = ctx.getString("PAN");
        assertNotNull(tlv, "icc.omitted");
        // EMV_CONTEXT is not created here and must already be present; the success flag picks its
        // default response data before the ARPC is generated.
        EMVContext emvContext = (EMVContext) ctx.get("EMV_CONTEXT");
        if (success) {
            emvContext.successDefault();
        } else {
            emvContext.failedDefault();
        }
        TLVList response = new TLVList();
        try {
            response.append(EmvConstants.ARPC_TAG, smClient.generateARPC(pan, emvContext));
        } catch (SMException e) {
            throw new BLException(e);
        }
        // The ATC is echoed back only when the cryptogram version number is "12".
        if (emvContext.getIad().getCryptogramVersionNumber().equals("12")) {
            response.append(EmvConstants.ATC_TAG, tlv.getString(EmvConstants.ATC_TAG));
        }

        // These two tags are copied into the response only when the request carries them.
        Optional.ofNullable(tlv.getString(0x5F05)).ifPresent(d -> response.append(0x5F05, d));
        Optional.ofNullable(tlv.getString(0x84)).ifPresent(d -> response.append(0x84, d));
        // Replaces any RESPONSE_ICC_DATA already in the context.
        ctx.put("RESPONSE_ICC_DATA", response);
    }

    protected int doPrepareForAbort(long id, Context ctx) throws BLException {
        TLVList tlv = (TLVList) ctx.get("REQUEST_ICC_DATA");
        PosDataCode pdc = (PosDataCode) ctx.get("POS_DATA_CODE");
        if (pdc == null)
            return PREPARED | NO_JOIN;
        Object result = ctx.get("CHECK_ICC_RESULT");
        // Without a stored SUCCESS result, for example when the check never ran, no response data
        // is built.
        if (pdc.isEMV() && tlv != null && result == ValidationResult.SUCCESS)
            buildARPC(ctx, false);
        return PREPARED | NO_JOIN;
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        // A registry with no entry for the selected client makes configuration fail with
        // ConfigurationException.
        SMClientProvider smClientProvider = new SMClientProvider(Environment.getEnvironment());
        try {
            smClient = smClientProvider.get();
        } catch (NameRegistrar.NotFoundException e) {
            throw new ConfigurationException(e);
        }
    }
}
