package org.jpos.jcard.gatekeeper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jpos.core.Configuration;
import org.jpos.core.ConfigurationException;
import org.jpos.ee.BLException;
import org.jpos.ee.DB;
import org.jpos.ee.SysConfig;
import org.jpos.ee.SysConfigManager;
import org.jpos.jcard.Assertion;
import org.jpos.q2.QBeanSupport;
import org.jpos.util.NameRegistrar;

/**
 * The class responsible for loading, caching, and updating {@link GatekeeperRule}s.
 *
 * <p>Rules are cached so that the {@link org.jpos.jcard.gatekeeper.Gatekeeper} can quickly inject
 * them into the transaction chain, without opening a database connection for every message.
 *
 * <p>Rules are not re-checked on every use; they are only parsed when loaded.
 * If {@code reload-every-minutes} is configured, rules are re-loaded periodically.
 *
 * <p>Named {@link org.jpos.util.NameRegistrar}: {@code gatekeeper-provider}
 */
public class GatekeeperRulesProvider extends QBeanSupport {
    /**
     * Replaced as a whole by each load, so readers see either the old list or the new one, never a
     * half-built list.
     */
    private volatile List<GatekeeperRule> rules;
    private final Object rulesLock = new Object();

    private Integer reloadEveryMinutes = null;
    private Timer timer;

    public List<GatekeeperRule> getRules() {
        synchronized (rulesLock) {
            // Returns a copy, so callers cannot alter the cached rules.
            return new ArrayList<>(rules);
        }
    }

    @Override
    protected void startService() throws Exception {
        // An initial load failure throws before registration, so the provider is never registered
        // under its name.
        load();
        NameRegistrar.register(getName(), this);

        if (reloadEveryMinutes != null) {
            // we've already ensured during setConfiguration that this is a number
            timer = new Timer();
            // The first reload runs one period after startup, not immediately. Timer rejects a
            // period of zero or less with IllegalArgumentException.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // A failed reload throws before rules is assigned, so the previous rules
                        // stay in use.
                        load();
                    } catch (ConfigurationException ce) {
                        getLog().error("Can't re-load rules", ce);
                    }
                }
            }, TimeUnit.MINUTES.toMillis(reloadEveryMinutes), TimeUnit.MINUTES.toMillis(reloadEveryMinutes));
        }
    }

    @Override
    protected void stopService() {
        if (timer != null)
            timer.cancel();
    }

    protected void load() throws ConfigurationException {
        try {
            rules = DB.exec(this::loadRules);
        } catch (Exception e) {
            throw new ConfigurationException("Can't parse rules", e);
        }
    }

    protected List<GatekeeperRule> loadRules(DB db) throws BLException {
        final SysConfigManager sysConfigManager = getManager(db);

        return parseAll(
                sysConfigManager.getAll("gatekeeper.rules.%")
        );
    }

    /**
     * This is simply a convenience method to allow tests to create a {@link SysConfigManager}
     */
    protected SysConfigManager getManager(DB db) {
        return new SysConfigManager(db);
    }

    @Override
    public void setConfiguration(Configuration cfg) throws ConfigurationException {
        super.setConfiguration(cfg);

        final var reloadEveryMinutesProperty = cfg.get("reload-every-minutes", null);

        if (reloadEveryMinutesProperty != null) {
            // A non-numeric value throws NumberFormatException here, at configuration time.
            this.reloadEveryMinutes = Integer.parseInt(reloadEveryMinutesProperty);
        }
    }

    private List<GatekeeperRule> parseAll(SysConfig[] all) throws BLException {
        final GatekeeperRuleParser parser = new GatekeeperRuleParser();
        final List<GatekeeperRule> finalRules = new ArrayList<>();

        for (SysConfig sysConfig : all) {
            Assertion.assertNotNull(
                    sysConfig.getValue(),
                    String.format("The %s sysconfig has an invalid rule (is null)", sysConfig.getId())
            );

            // A limit of 3 keeps any further '=' inside the response code part. For example, "A B
            // = x y = 1201" gives the parts "A B ", " x y ", and " 1201".
            final String[] parts = sysConfig.getValue().split("=", 3);

            Assertion.assertTrue(
                    parts.length == 2 || parts.length == 3,
                    String.format("The %s sysconfig has an invalid rule (it should have two or three parts)", sysConfig.getId())
            );

            // A two-part rule, written as "keys = values", gets this response code.
            final String ircString = parts.length == 3 ? parts[2].trim() : "9102"; // default IRC when the rule has none

            finalRules.add(new GatekeeperRule(
                    sysConfig.getId(),
                    parser.parse(
                            sysConfig.getId(), // used only for error messages
                            parts[0].trim(),
                            parts[1].trim()
                    ),
                    ircString
            ));
        }

        return finalRules;
    }
}
