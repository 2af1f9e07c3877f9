/*
 * Picks the security-module client from the name registry according to an environment flag.
 */
package org.jpos.jcard.sm;

import java.util.Optional;

import org.jpos.core.Environment;
import org.jpos.jcard.sm.client.SMClient;
import org.jpos.jcard.sm.client.SMClientConstant;
import org.jpos.util.NameRegistrar;

public class SMClientProvider {
    private static final String ENV_VAR = "${%s}";
    private static final String SHOULD_USE_SSM_VAR = String.format(ENV_VAR, SMClientConstant.SHOULD_USE_SSM_ENV_VAR);

    private final Environment environment;

    public SMClientProvider(Environment environment) {
        this.environment = environment;
    }

    public SMClient get() throws NameRegistrar.NotFoundException {
        // An absent property, or any value other than a case-insensitive "true", selects the
        // default client rather than the SSM one; an unregistered name throws NotFoundException.
        boolean shouldUseSSM = Optional.ofNullable(environment.getProperty(SHOULD_USE_SSM_VAR, "false")).map(Boolean::parseBoolean).orElse(false);
        return shouldUseSSM ? (SMClient) NameRegistrar.get(SMClientConstant.SSM_CLIENT_NAME) : (SMClient) NameRegistrar.get(SMClientConstant.FUTUREX_EXCRYPT_CLIENT_NAME);
    }
}
