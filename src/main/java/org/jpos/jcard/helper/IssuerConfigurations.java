package org.jpos.jcard.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.jpos.core.ConfigurationException;
import org.jpos.wrapper.EnvironmentWrapper;

/**
 * Issuer settings from the environment: name, system of record (internal or external) and retainer states
 */
public class IssuerConfigurations {
    private static final String KEY_ISSUER_NAME = "${issuer.name}";
    private static final String KEY_EXTERNAL_SOR = "${issuer.external-sor}";
    private static final String KEY_RETAINER_STATES = "${issuer.retainer-states}";

    private final EnvironmentWrapper environment;

    public IssuerConfigurations(EnvironmentWrapper environment) {
        this.environment = environment;
    }

    public String getIssuerName() throws ConfigurationException {
        return environment.findProperty(KEY_ISSUER_NAME);
    }

    public boolean isExternalSor() {
        return environment.findBooleanProperty(KEY_EXTERNAL_SOR, false);
    }

    public boolean isInternalSor() {
        return !isExternalSor();
    }

    /**
     * @return the states (provinces) where the issuer is a tax retainer, comma separated in the setting
     */
    public Collection<String> getRetainerStates() {
        return Arrays.stream(environment.findProperty(KEY_RETAINER_STATES, "").split(","))
            .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }
}
