/*
 * Deploys the SSM, the key store, both SM clients and the connection checker with Q2, and reads
 * the active client through SMClientProvider. The should_use_ssm property decides which client
 * comes up. System.out is pointed at a buffer, and logged polls that buffer for expected text.
 * Each test deploys again, and shutdown stops Q2 and restores stdout and the property, so tests
 * share no services.
 */
package org.jpos.jcard.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.prisma.prepaidcard.enums.Status;
import org.jpos.core.Environment;
import org.jpos.core.SimpleConfiguration;
import org.jpos.ee.CardProduct;
import org.jpos.ee.DB;
import org.jpos.ee.KeySet;
import org.jpos.jcard.sm.client.FuturexExcryptClient;
import org.jpos.jcard.sm.client.SMClient;
import org.jpos.jcard.sm.client.SSMClient;
import org.jpos.iso.ISOUtil;
import org.jpos.q2.Q2;
import org.jpos.security.SMException;
import org.jpos.security.SecureKeyStore;
import org.jpos.security.jceadapter.SSM;
import org.jpos.security.excrypt.ExcryptAdapter;
import org.jpos.util.NameRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** SM client service: should_use_ssm picks the client the deployed services register and the checker echoes through. */
class SMClientTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Q2 q2;

    private SMClient deploy(boolean useSSM) throws Exception {
        System.setProperty("should_use_ssm", Boolean.toString(useSSM));
        Path dir = Files.createTempDirectory("deploy");
        for (String f : new String[] { "05_ssm.xml", "06_ks.xml", "07_ssm-client.xml",
                "08_futurex-excrypt-client.xml", "09_sm-connection-checker.xml" })
            Files.copy(Path.of("deploy", f), dir.resolve(f));
        // Redirected before Q2 starts, so everything the services print lands in out; autoflush
        // makes each line visible to logged at once.
        System.setOut(new PrintStream(out, true));
        q2 = new Q2(dir.toString());
        q2.deploy();
        return new SMClientProvider(Environment.getEnvironment()).get();
    }

    private boolean logged(String s) throws InterruptedException {
        // Polls 50 times at 100 ms, about 5 s, because the services print from their own threads.
        for (int i = 0; i < 50 && !out.toString().contains(s); i++)
            Thread.sleep(100);
        return out.toString().contains(s);
    }

    @AfterEach
    void shutdown() {
        q2.shutdown();
        System.setOut(stdout);
        System.clearProperty("should_use_ssm");
    }

    @Test
    void ssmClientIsRegisteredAndEchoedByTheChecker() throws Exception {
        assertTrue(deploy(true) instanceof SSMClient);
        // With should_use_ssm true, the Futurex client's name is not registered.
        assertThrows(NameRegistrar.NotFoundException.class, () -> NameRegistrar.get("futurex-excrypt-client"));
        assertTrue(logged("HSM client connection OK: SSM client - always OK"));
    }

    @Test
    void ssmClientVerifiesCvv2AndPin() throws Exception {
        SMClient client = deploy(true);
        String pan = "6270030000000015", cvv2 = client.calculateCVV2(pan, "4901");
        assertTrue(client.verifyCVV2(pan, "4901", cvv2));
        // The wrong value is chosen so it can never equal the real CVV2.
        assertFalse(client.verifyCVV2(pan, "4901", "111".equals(cvv2) ? "222" : "111"));
        SecureKeyStore ks = (SecureKeyStore) NameRegistrar.get("ks");
        SSM ssm = new SSM();
        // The PVV uses the key store's PVK with key index 1, and the PIN blocks are encrypted
        // under its PEK with the PAN. The client's check passes only if it uses the same keys.
        String pvv = ssm.calculatePVV(pan, ks.getKey("jcard-pvk"), 1, "1234");
        assertTrue(client.verifyPIN(pan, ISOUtil.hexString(ssm.encryptPIN("1234", pan, ks.getKey("jcard-pek"))), pvv));
        // The same PVV must reject the block of a different PIN.
        assertFalse(client.verifyPIN(pan, ISOUtil.hexString(ssm.encryptPIN("4321", pan, ks.getKey("jcard-pek"))), pvv));
    }

    @Test
    void checkerStopsWhileTheServerRuns() throws Exception {
        deploy(true);
        assertTrue(logged("HSM client connection OK")); // the deployed checker's first echo
        // Clearing the buffer after the deployed checker's first line keeps that line from being
        // counted as the new checker's.
        out.reset();
        // A second checker on the running Q2, with a 60 s timeout, must echo at start and then go
        // quiet after stop.
        SMConnectionChecker checker = new SMConnectionChecker();
        checker.setServer(q2);
        SimpleConfiguration cfg = new SimpleConfiguration();
        cfg.put("timeout", "60000");
        checker.setConfiguration(cfg);
        checker.init();
        checker.start();
        assertTrue(logged("HSM client connection OK"));
        out.reset();
        checker.stop();
        Thread.sleep(1000);
        // Nothing printed within a second of stop shows that its echoes have ended while Q2 still
        // runs.
        assertFalse(out.toString().contains("HSM client connection OK"));
    }

    @Test
    void futurexClientIsUpAndAlertsWhenEchoFails() throws Exception {
        // The Futurex client needs a KeySet named TEST tied to a card product. It is created in
        // its own transaction only when absent and is left in place, so later runs reuse it.
        DB.execWithTransaction(db -> {
            if (db.session().createQuery("from KeySet where name = 'TEST'").list().isEmpty()) {
                KeySet ks = new KeySet();
                ks.setName("TEST");
                ks.setCvk("TEST_CVK");
                ks.setMdkAc("TEST_MDK_AC");
                ks.setPek("TEST_PEK");
                ks.setPvkA("TEST_PVK_A");
                ks.setPvkB("TEST_PVK_B");
                ks.setPvkI("TEST_PVKI");
                CardProduct cp = new CardProduct();
                cp.setName("SM test product");
                cp.setCode("SMTEST");
                cp.setActive(true);
                cp.setBin("999999");
                cp.setKeySet(ks);
                db.save(ks);
                db.save(cp);
            }
            return null;
        });
        FuturexExcryptClient client = (FuturexExcryptClient) deploy(false);
        assertThrows(NameRegistrar.NotFoundException.class, () -> NameRegistrar.get("ssm-client"));
        assertEquals(Status.UP, client.report().getStatus());

        // An adapter with an empty host and port 0 makes the next echo fail. The client then
        // throws SMException and prints a line containing J03038.
        client.setExcryptAdapter(new ExcryptAdapter("", 0, "", "", false)); // no device at that address
        assertThrows(SMException.class, () -> client.echo("ping"));
        assertTrue(logged("J03038"));
    }
}
