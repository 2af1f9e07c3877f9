package org.jpos.jcard.sm;

import java.util.Optional;

import org.jpos.core.Environment;
import org.jpos.jcard.sm.client.SMClient;
import org.jpos.util.NameRegistrar;

public class SMClientProvider {
    private static final String ENV_VAR = "${%s}";
    private static final String SHOULD_USE_SSM_VAR = String.format(ENV_VAR, "should_use_ssm");

    private final Environment environment;

    public SMClientProvider(Environment environment) {
        this.environment = environment;
    }

    public SMClient get() throws NameRegistrar.NotFoundException {
        boolean shouldUseSMM = Optional.ofNullable(environment.getProperty(SHOULD_USE_SSM_VAR, "false")).map(Boolean::parseBoolean).orElse(false);
        return shouldUseSMM ? (SMClient) NameRegistrar.get("ssm-client") : (SMClient) NameRegistrar.get("futurex-excrypt-client");
    }
}
