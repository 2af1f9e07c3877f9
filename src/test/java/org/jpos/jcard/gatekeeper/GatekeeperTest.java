/*
 * Checks Gatekeeper against rules held by a GatekeeperRulesProvider. A SysConfig rule is saved in
 * an open DB transaction and loaded by a provider whose manager reads that same DB. The provider
 * is registered as gatekeeper-provider before the Gatekeeper runs. A second test checks that the
 * provider's reload timer thread starts with the service and ends when it stops.
 */
package org.jpos.jcard.gatekeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.jpos.core.SimpleConfiguration;
import org.jpos.ee.DB;
import org.jpos.ee.SysConfig;
import org.jpos.ee.SysConfigManager;
import org.jpos.iso.ISOAmount;
import org.jpos.iso.ISOMsg;
import org.jpos.transaction.Context;
import org.jpos.util.NameRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A gatekeeper rule stored in SysConfig (jcard_test, rolled back) declines a matching request with its result code. */
class GatekeeperTest {
    final DB db = new DB();

    @AfterEach
    void rollback() {
        db.close();
        // Unregistering keeps one test's provider from being found by the next.
        NameRegistrar.unregister("gatekeeper-provider");
    }

    @Test
    void matchingRuleDeclinesWithItsResultCode() throws Exception {
        db.open();
        db.beginTransaction();
        SysConfig rule = new SysConfig();
        rule.setId("gatekeeper.rules.test-contactless");
        // Five field names, then their five values, then the result code: a contactless 2100
        // purchase in 840 from SS TRUSTED is declined with 1015.
        rule.setValue("TRANSACTION_TYPE PDC MTI 4.currency SS = purchasecontactless contactless 2100 840 TRUSTED = 1015");
        db.save(rule);
        // Flushing writes the rule, so the provider's query in the same session finds it.
        db.session().flush();
        GatekeeperRulesProvider provider = new GatekeeperRulesProvider() {
            @Override
            protected SysConfigManager getManager(DB ignored) {
                return new SysConfigManager(db);
            }
        };
        provider.load();
        NameRegistrar.register("gatekeeper-provider", provider);
        Gatekeeper gatekeeper = new Gatekeeper();
        gatekeeper.setConfiguration(new SimpleConfiguration());

        ISOMsg m = new ISOMsg("2100");
        m.set(3, "000000");
        m.set(new ISOAmount(4, 840, new BigDecimal("10.00")));
        byte[] pdc = new byte[16];
        // Only byte 3 is set, and the rule's PDC value contactless is matched against it.
        pdc[3] = 0x02; // reading method: contactless
        m.set(22, pdc);
        Context ctx = new Context();
        ctx.put("REQUEST", m);
        ctx.put("SS", "TRUSTED");
        assertEquals(Gatekeeper.ABORTED, gatekeeper.prepare(1L, ctx));
        assertEquals("1015", ctx.get("RC"));

        ctx.put("SS", "UNTRUSTED");
        ctx.remove("RC");
        // Only SS differs from the first request, so that one mismatch lets it through. prepare
        // may set other flag bits, so only the PREPARED bit is compared.
        assertEquals(Gatekeeper.PREPARED, gatekeeper.prepare(2L, ctx) & Gatekeeper.PREPARED);
        assertNull(ctx.get("RC"));
    }

    @Test
    void reloadTimerEndsWithTheService() throws Exception {
        GatekeeperRulesProvider provider = new GatekeeperRulesProvider();
        provider.setName("gatekeeper-provider");
        SimpleConfiguration cfg = new SimpleConfiguration();
        cfg.put("reload-every-minutes", "5");
        provider.setConfiguration(cfg);
        long timers = timers();
        provider.init();
        provider.start();
        // java.util.Timer threads are named Timer-N by default, so start must add exactly one such
        // thread.
        assertEquals(timers + 1, timers());
        provider.stop();
        // Waits up to about 5 s for the timer thread to end after stop.
        for (int i = 0; i < 50 && timers() > timers; i++)
            Thread.sleep(100);
        assertEquals(timers, timers());
    }

    static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
