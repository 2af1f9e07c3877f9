package org.jpos.jcard.sm.client;

/**
 * Constants
 */
public final class SMClientConstant {

    /**
     * The name used by {@link org.jpos.util.NameRegistrar} when the {@link FuturexExcryptClient} is registered
     */
    public static final String FUTUREX_EXCRYPT_CLIENT_NAME = "futurex-excrypt-client";

    /**
     * The name used by {@link org.jpos.util.NameRegistrar} when the {@link SSMClient} is registered
     */
    public static final String SSM_CLIENT_NAME = "ssm-client";

    /**
     * 1 (true), 0 (false). Indicates whether this client should use {@link SSMClient} instead of {@link FuturexExcryptClient}
     */
    public static final String SHOULD_USE_SSM_PROP = "shouldUseSSM";

    /**
     * Environment-variable form of the same switch as SHOULD_USE_SSM_PROP. The two names differ,
     * so renaming one does not rename the other.
     */
    public static final String SHOULD_USE_SSM_ENV_VAR = "should_use_ssm";

    /**
     * Throws so that even reflective instantiation fails.
     */
    private SMClientConstant() {
        throw new IllegalStateException("Utility class");
    }

}
