/*
 * Implements the SMClient card-security operations by delegating to an SMAdapter and reading keys
 * by fixed alias from a SecureKeyStore. setConfiguration reads the shouldUseSSM flag into
 * shouldInit. doStartService then looks up the adapter and the key store in NameRegistrar, and the
 * crypto methods need both set before they are called. Verify methods recompute the value with the
 * same key and compare it as a string to the one supplied. CVV2 and iCVV reuse the CVV calculation
 * with fixed service codes.
 */
package org.jpos.jcard.sm.client;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;
import org.jpos.ConditionalQBeanSupport;
import org.jpos.core.Configuration;
import org.jpos.iso.ISOUtil;
import org.jpos.jcard.sm.EMVContext;
import org.jpos.security.MKDMethod;
import org.jpos.security.SKDMethod;
import org.jpos.security.SMAdapter;
import org.jpos.security.SMException;
import org.jpos.security.SecureDESKey;
import org.jpos.security.SecureKeyStore;
import org.jpos.security.jceadapter.SSM;
import org.jpos.util.NameRegistrar;

/**
 * SSMClient:
 * <p>
 * Cfg:
 * <pre>
 * shouldUseSSM - whether this client is initialized
 * lmk          - LMK file
 * </pre>
 */
public class SSMClient extends ConditionalQBeanSupport implements SMClient {

    /**
     * Aliases passed to SecureKeyStore.getKey; the ARQC check and ARPC generation both use the
     * mkac alias.
     */
    public static final String KEY_MK_AC_NAME = "jcard-mkac";
    public static final String KEY_STORE_NAME = "ks";
    public static final String KEY_CVK_NAME = "jcard-cvk";
    public static final String KEY_PEK_NAME = "jcard-pek";
    public static final String KEY_PVK_NAME = "jcard-pvk";
    /**
     * PVV key index passed to calculatePVV in verifyPIN, so every PVV checked here is computed
     * with index 1.
     */
    private static final int PVKI = 1;
    private static final String ECHO_OK = "SSM client - always OK";
    private String lmk;
    private SMAdapter ssm;
    private SecureKeyStore keyStore;

    public SSMClient() {
        super();
    }

    public void setSsm(SMAdapter ssm) {
        this.ssm = ssm;
    }

    @Override
    public void setConfiguration(Configuration cfg) {
        // When shouldUseSSM is false, cfg and lmk are left unset.
        this.shouldInit = cfg.getBoolean(SMClientConstant.SHOULD_USE_SSM_PROP);
        if (shouldInit) {
            this.cfg = cfg;
            lmk = cfg.get("lmk");
        }
    }

    @Override
    public String echo(String msg) {
        return ECHO_OK;
    }

    @Override
    public String calculateCVV2(String pan, String exp) throws SMException {
        // CVV2 is the CVV with service code 000: calculateCVV2(pan, exp) becomes
        // ssm.calculateCVV(pan, cvk key, exp, "000").
        return calculateCVV(pan, exp, "000");
    }

    @Override
    public boolean verifyCVV2(String pan, String exp, String cvv2) throws SMException {
        // String comparison is exact, so a null cvv2 returns false rather than throwing.
        return calculateCVV2(pan, exp).equals(cvv2);
    }

    @Override
    public String calculateICVV(String pan, String exp) throws SMException {
        // iCVV is the CVV with service code 999.
        return calculateCVV(pan, exp, "999");
    }

    @Override
    public boolean verifyICVV(String pan, String exp, String icvv) throws SMException {
        return calculateICVV(pan, exp).equals(icvv);
    }

    @Override
    protected void doStartService() throws NameRegistrar.NotFoundException {
        // Either lookup throws NotFoundException when nothing is registered under the name, which
        // stops the service start; the cast fails if the "ssm" entry is not a jceadapter SSM.
        var adapter = (SSM) NameRegistrar.get("ssm");
        this.setSsm(adapter);
        keyStore = (SecureKeyStore) NameRegistrar.get(KEY_STORE_NAME);
    }

    /**
     * Validate arcq from input data contained in DS context, and a given PAN
     *
     * @param pan
     * @param emvContext Data Store context
     * @return true if valid arqc
     * @throws SMException
     */
    @Override
    public boolean verifyARQC(String pan, EMVContext emvContext) throws SMException {
        try {
            // Derivation methods are fixed here (option A, EMV common session key), while
            // generateARPC takes them from the context. The hex suffix is appended to the
            // transaction data before hex2byte, so the adapter receives those bytes followed by
            // four more.
            return ssm.verifyARQC(MKDMethod.OPTION_A, SKDMethod.EMV_CSKD, keyStore.getKey(KEY_MK_AC_NAME), pan,
                    emvContext.getSeqNumber(), ISOUtil.hex2byte(emvContext.getCryptogram()),
                    ISOUtil.hex2byte(emvContext.getAppTransactionCounter()),
                    ISOUtil.hex2byte(emvContext.getUnpredictableNumber()), ISOUtil.hex2byte(emvContext.getTxnData() + "80000000"));
        } catch (SecureKeyStore.SecureKeyStoreException e) {
            throw new SMException(e);
        }
    }

    @Override
    public String generateARPC(String pan, EMVContext emvContext) throws SMException {
        try {
            // The adapter's ARPC bytes are hex-encoded and handed to emvContext.buildARPC, whose
            // result is returned; the transaction data comes from buildTxnDataResponse rather than
            // getTxnData.
            return emvContext.buildARPC(ISOUtil.hexString(ssm.generateARPC(emvContext.getMkdMethod(),
                    emvContext.getSkdMethod(), keyStore.getKey(KEY_MK_AC_NAME),
                    pan, emvContext.getSeqNumber(), ISOUtil.hex2byte(emvContext.getCryptogram()),
                    ISOUtil.hex2byte(emvContext.getAppTransactionCounter()),
                    ISOUtil.hex2byte(emvContext.getUnpredictableNumber()),
                    emvContext.getArpcMethod(),
                    ISOUtil.hex2byte(emvContext.buildTxnDataResponse()), null)));
        } catch (SecureKeyStore.SecureKeyStoreException e) {
            throw new SMException(e);
        }
    }

    /**
     * Verifies the PIN against its PVV.
     *
     * @param pan
     * @param ePinBlock encrypted pin block (under the PEK of the key store)
     * @param pvv       to verify
     * @return true if the PVV of the PIN is pvv
     * @throws SMException
     */
    @Override
    public boolean verifyPIN(String pan, String ePinBlock, String pvv) throws SMException {
        // Decrypts the PIN block under the pek alias, recomputes the PVV of the clear PIN with the
        // pvk alias and PVKI, then compares it with pvv.
        return ssm.calculatePVV(pan, getKey(KEY_PVK_NAME), PVKI,
                ssm.decryptPIN(ISOUtil.hex2byte(ePinBlock), pan, getKey(KEY_PEK_NAME))).equals(pvv);
    }

    @Override
    public String generatePVV(String pan) throws SMException {
        return RandomStringUtils.random(6, false, true);
    }

    @Override
    public boolean verifyCVV(String pan, String serviceCode, String exp, String cvv) throws SMException {
        // Parameter order differs from calculateCVV: serviceCode comes before exp here and is
        // reordered on the call.
        return calculateCVV(pan, exp, serviceCode).equals(cvv);
    }

    @Override
    public String calculateCVV(String pan, String exp, String serviceCode) throws SMException {
        return ssm.calculateCVV(pan, getKey(KEY_CVK_NAME), exp, serviceCode);
    }

    /**
     * Rewraps key store failures as SMException so callers of the SMClient methods see one
     * exception type.
     */
    private SecureDESKey getKey(String alias) throws SMException {
        try {
            return keyStore.getKey(alias);
        } catch (SecureKeyStore.SecureKeyStoreException e) {
            throw new SMException(e);
        }
    }

    /**
     * @param testPan test pan
     * @return a two-element array whose elements are not set
     * @throws SMException
     */
    @Override
    public String[] generatePinAndPVV(String testPan) throws SMException {
        return new String[2];
    }

    @Override
    public Map<String, Object> getKeysCheckSum() throws SMException {
        return Collections.EMPTY_MAP;
    }

    @Override
    public String generatePinBlock(String pan, String pin) throws SMException {
        return RandomStringUtils.random(16, true, true);
    }

    @Override
    public String generateNewPvvUsingPinBlock(String pan, String pinBlock) throws SMException {
        return RandomStringUtils.random(6, false, true);
    }

}
