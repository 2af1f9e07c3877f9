/*
 * Implements the security-module client interface on a network crypto adapter, handing CVV, PIN,
 * PVV and EMV cryptogram work to that adapter. setConfiguration reads connection settings and the
 * key names of active card products from the database, then resolves the key values through the
 * Environment. doStartService builds the adapter from those settings. Each operation uses the key
 * set whose BIN-plus-range prefix is the longest match for the PAN, and turns adapter failures
 * into SMException after sending an alert. report gives an echo-based health status.
 */
package org.jpos.jcard.sm.client;

import com.prisma.prepaidcard.Health;
import com.prisma.prepaidcard.enums.Status;
import com.prisma.prepaidcard.interfaces.HealthIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jpos.ConditionalQBeanSupport;
import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.core.Environment;
import org.jpos.ee.CardProduct;
import org.jpos.ee.CardProductManager;
import org.jpos.ee.DB;
import org.jpos.ee.KeySet;
import org.jpos.iso.ISOException;
import org.jpos.jcard.sm.EMVContext;
import org.jpos.notification.dto.Alert;
import org.jpos.notification.enums.AlertCode;
import org.jpos.notification.helper.ELKNotificationHelper;
import org.jpos.security.SMException;
import org.jpos.security.excrypt.ExcryptAdapter;
import org.jpos.util.Logger;

public class FuturexExcryptClient extends ConditionalQBeanSupport implements SMClient, HealthIndicator {
    /**
     * PIN length passed whenever the adapter generates a PVV or a new PIN.
     */
    private static final int PIN_LENGTH = 4;
    /**
     * Sorted longest prefix first, so the first match found by getKeySetByPan is the most
     * specific; null until setConfiguration loads it.
     */
    private List<InternalKeySet> keySetList;
    /**
     * Created in doStartService; every card operation and the health report go through it, so they
     * need the service started.
     */
    private ExcryptAdapter excryptAdapter;
    private boolean trace;
    private String host;
    private int port;
    private String certPath;
    private String certPass;


    public void setExcryptAdapter(ExcryptAdapter excryptAdapter) {
        this.excryptAdapter = excryptAdapter;
    }

    @Override
    public String echo(String msg) throws SMException {
        try {
            return excryptAdapter.echo(msg);
        } catch (ExcryptAdapter.ExcryptException e) {
            log.error("Error doing echo to Encrypt", e);
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public boolean verifyCVV(String pan, String serviceCode, String exp, String cvv) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.verifyCVV(pan, exp, serviceCode, cvv, keySet.cvk);
        } catch (ExcryptAdapter.ExcryptException e) {
            log.error(e);
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public String calculateCVV(String pan, String exp, String serviceCode) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.calculateCVV(pan, exp, serviceCode, keySet.cvk);
        } catch (ExcryptAdapter.ExcryptException e) {
            log.error(e);
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public String calculateCVV2(String pan, String exp) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.calculateCVV(pan, exp, "000", keySet.cvk);
        } catch (ExcryptAdapter.ExcryptException e) {
            log.error(e);
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public boolean verifyCVV2(String pan, String exp, String cvv2) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.verifyCVV(pan, exp, "000", cvv2, keySet.cvk);
        } catch (ExcryptAdapter.ExcryptException e) {
            log.error(e);
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public String calculateICVV(String pan, String exp) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.calculateCVV(pan, exp, "999", keySet.cvk);
        } catch (ExcryptAdapter.ExcryptException e) {
            log.error(e);
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public boolean verifyICVV(String pan, String exp, String icvv) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.verifyCVV(pan, exp, "999", icvv, keySet.cvk);
        } catch (ExcryptAdapter.ExcryptException e) {
            log.error(e);
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public boolean verifyARQC(String pan, EMVContext context) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.validateARQC(context.getMkdMethod(), context.getSkdMethod(),
                    keySet.mdkAc, pan, context.getSeqNumber(), context.getAppTransactionCounter(),
                    context.getTxnData(), context.getCryptogram(), context.getUnpredictableNumber());
        } catch (ExcryptAdapter.ExcryptException e) {
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public String generateARPC(String pan, EMVContext context) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return context.buildARPC(excryptAdapter.generateARPC(context.getMkdMethod(), context.getSkdMethod(), keySet.mdkAc, pan,
                    context.getSeqNumber(), context.getCryptogram(), context.getAppTransactionCounter(), context.getUnpredictableNumber(), context.getArpcMethod(), context.buildTxnDataResponse(), null));
        } catch (ExcryptAdapter.ExcryptException e) {
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public boolean verifyPIN(String pan, String ePinBlock, String pvd) throws SMException {
        Objects.requireNonNull(pvd, "PIN verification data is required");
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.generatePVV(ePinBlock,
                    keySet.pek,
                    keySet.pvkA,
                    keySet.pvkB,
                    keySet.pvkI,
                    pan).equals(pvd);
        } catch (ExcryptAdapter.ExcryptException e) {
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public String generatePVV(String pan) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.generatePVV(PIN_LENGTH,
                    keySet.pek,
                    keySet.pvkA,
                    keySet.pvkB,
                    keySet.pvkI,
                    pan);
        } catch (ExcryptAdapter.ExcryptException e) {
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public String[] generatePinAndPVV(String pan) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.generatePINAndPVV(pan,
                    PIN_LENGTH,
                    keySet.pek,
                    keySet.pvkI,
                    keySet.pvkA,
                    keySet.pvkB,
                    null);
        } catch (ExcryptAdapter.ExcryptException e) {
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    /**
     * Returns the first key set whose prefix starts the PAN. With prefixes 411111 and 41111122,
     * PAN 4111112233445566 gets the eight-character one, which comes first in the sorted list. The
     * not-found message carries only the first six PAN characters.
     */
    private InternalKeySet getKeySetByPan(String pan) throws SMException {

        return keySetList.stream()
                .filter(d -> d.isValidFor(pan)).findFirst()
                .orElseThrow(() -> new SMException("Key set not found for " + pan.substring(0, 6)));
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);
        shouldInit = !cfg.getBoolean(SMClientConstant.SHOULD_USE_SSM_PROP);
        trace = cfg.getBoolean("trace");
        if (shouldInit) {
            host = cfg.get(FuturexExcryptConstant.HOST_PROP);
            port = cfg.getInt(FuturexExcryptConstant.PORT_PROP);
            certPath = cfg.get(FuturexExcryptConstant.CERT_PATH_PROP);
            certPass = cfg.get(FuturexExcryptConstant.PASS_PROP);
            keySetList = getKeySetsFromDB();
        }
    }

    private List<InternalKeySet> getKeySetsFromDB() throws ConfigurationException {
        List<CardProduct> cardProductList;
        try {
            cardProductList = DB.execWithTransaction(d ->
                    new CardProductManager(d).listAllWithKeySetAndActive())
                    .stream().collect(Collectors.toList());
        } catch (Exception ex) {
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, ex.getMessage()));
            throw new ConfigurationException("can't instantiate key sets", ex);
        }
        // An empty result makes configuration fail rather than leave the client running without
        // keys.
        if (cardProductList.isEmpty())
            throw new ConfigurationException("Key set not found");
        Environment env = Environment.getEnvironment();
        List<InternalKeySet> keySet = new ArrayList<>();
        for (CardProduct c : cardProductList) {
            keySet.add(mapCardProductToKeySet(env, c));
        }
        // Sorted by prefix length, descending, so the most specific prefix is tried first; the
        // stable sort keeps database order among equal lengths.
        return keySet.stream().sorted(Comparator.comparingInt(InternalKeySet::getPrefixLength).reversed()).collect(Collectors.toList());
    }

    /**
     * The prefix is the BIN followed by the range, each empty when null: BIN 411111 with range 22
     * gives 41111122, and both null gives an empty prefix that matches every PAN. The PVK index
     * falls back to 1 when its property is missing or blank.
     */
    private InternalKeySet mapCardProductToKeySet(Environment env, CardProduct cardProduct) throws ConfigurationException {
        KeySet e = cardProduct.getKeySet();
        return new InternalKeySet(
                String.join("", Optional.ofNullable(cardProduct.getBin()).orElse(""), Optional.ofNullable(cardProduct.getRange()).orElse("")),
                getKeyValueFromEnv(env, e.getCvk()),
                getKeyValueFromEnv(env, e.getMdkAc()),
                getKeyValueFromEnv(env, e.getPek()),
                getKeyValueFromEnv(env, e.getPvkA()),
                getKeyValueFromEnv(env, e.getPvkB()),
                Optional.ofNullable(env.getProperty(String.format("${%s}", e.getPvkI())))
                        .filter(Predicate.not(String::isBlank))
                        .map(Integer::valueOf).orElse(1));
    }

    /**
     * Wraps the name as ${name} and resolves it through the Environment; a null or blank value
     * aborts configuration with the key's name in the message.
     */
    private String getKeyValueFromEnv(Environment env, String key) throws ConfigurationException {
        return Optional.ofNullable(env.getProperty(String.format("${%s}", key)))
                .filter(Predicate.not(String::isBlank))
                .orElseThrow(() -> new ConfigurationException(String.format("%s not found in environment ", key)));
    }

    @Override
    public Map<String, Object> getKeysCheckSum() throws SMException {
        Map<String, Object> checksumMap = new HashMap<>();
        for (InternalKeySet e: keySetList) {
            checksumMap.put(e.prefix, calculateKeysCheckSum(e));
        }
        return checksumMap;
    }

    private Map<String, String> calculateKeysCheckSum(InternalKeySet ks) throws SMException {
        try {
            // The second argument is the key type label given to the adapter; a single adapter
            // failure aborts the whole map.
            return Map.of(
                    "CVK", excryptAdapter.generateCheckSum(ks.cvk, "PEK"),
                    "MDK-AC", excryptAdapter.generateCheckSum(ks.mdkAc, "PGK"),
                    "PEK", excryptAdapter.generateCheckSum(ks.pek, "PEK"),
                    "PVK-A", excryptAdapter.generateCheckSum(ks.pvkA, "PVK"),
                    "PVK-B", excryptAdapter.generateCheckSum(ks.pvkB, "PVK"));
        } catch (ExcryptAdapter.ExcryptException e) {
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    protected void doStartService() {
        // Uses the settings read in setConfiguration, so it relies on that having run with
        // shouldInit true; the adapter logs through this bean's logger and realm.
        ExcryptAdapter adapter = new ExcryptAdapter(host,
                port,
                certPath,
                certPass, trace);
        adapter.setLogger(Logger.getLogger(getLogger()), getRealm());
        setExcryptAdapter(adapter);
    }

    /**
     * Reports UP, with the reply as info, only for a non-blank echo. An adapter error is alerted
     * and recorded as an error detail, and that case and a blank reply both end as DOWN.
     */
    public Health report() {
        Health.HealthBuilder healthBuilder = new Health.HealthBuilder();
        try {
            String echoResponse = excryptAdapter.echo("echo test");
            if (StringUtils.isNotBlank(echoResponse))
                return healthBuilder.withStatus(Status.UP)
                        .detail("info", echoResponse)
                        .build();
        } catch (ExcryptAdapter.ExcryptException e) {
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            healthBuilder.detail("error", e.getMessage());
        }
        return healthBuilder.withStatus(Status.DOWN)
                .detail("echo-test", "echo not response").build();
    }

    @Override
    public String generatePinBlock(String pan, String pin) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.encryptPIN(pan, pin, keySet.pek);
        } catch (ExcryptAdapter.ExcryptException | ISOException | IOException e) {
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    @Override
    public String generateNewPvvUsingPinBlock(String pan, String ePinBlock) throws SMException {
        InternalKeySet keySet = getKeySetByPan(pan);
        try {
            return excryptAdapter.generatePVV(ePinBlock,
                    keySet.pek,
                    keySet.pvkA,
                    keySet.pvkB,
                    keySet.pvkI,
                    pan);
        } catch (ExcryptAdapter.ExcryptException e) {
            ELKNotificationHelper.send(new Alert(this.getClass().getName(), AlertCode.J03038, e.getMessage()));
            throw new SMException(e);
        }
    }

    /**
     * Key values resolved for one card-product prefix; mapCardProductToKeySet always supplies a
     * non-null prefix.
     */
    private static class InternalKeySet {
        private final String prefix;
        private final String cvk;
        private final String mdkAc;
        private final String pek;
        private final String pvkA;
        private final String pvkB;
        private final Integer pvkI;

        public InternalKeySet(String prefix, String cvk, String mdkAc, String pek, String pvkA, String pvkB, Integer pvkI) {
            this.prefix = prefix;
            this.cvk = cvk;
            this.mdkAc = mdkAc;
            this.pek = pek;
            this.pvkA = pvkA;
            this.pvkB = pvkB;
            this.pvkI = pvkI;
        }

        public boolean isValidFor(String pan) {
            // Plain prefix match, so an empty prefix accepts any PAN.
            return pan.startsWith(prefix);
        }

        public int getPrefixLength() {
            // Length used for ordering the key sets; a null prefix counts as 0.
            return Optional.ofNullable(prefix).map(String::length).orElse(0);
        }
    }
}
