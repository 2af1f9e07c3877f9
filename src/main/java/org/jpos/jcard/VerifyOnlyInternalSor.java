/*
 * Fails with invalid.feature.not.allowed.external.sor whenever the issuer configuration reports an
 * external SOR, and otherwise passes. The no-argument constructor builds that configuration from
 * the global environment, and the other constructor accepts one from the caller.
 */
package org.jpos.jcard;

import org.jpos.core.Environment;
import org.jpos.jcard.helper.IssuerConfigurations;
import org.jpos.transaction.Context;
import org.jpos.wrapper.EnvironmentWrapper;

public final class VerifyOnlyInternalSor extends JCardTxnSupport {

    private final IssuerConfigurations issuerConfigurations;

    public VerifyOnlyInternalSor(){
        this.issuerConfigurations = new IssuerConfigurations(new EnvironmentWrapper(Environment.getEnvironment()));
    }

    public VerifyOnlyInternalSor(IssuerConfigurations issuerConfigurations) {
        this.issuerConfigurations = issuerConfigurations;
    }

    @Override
    protected int doPrepare(long id, Context ctx) throws Exception {
        assertFalse(this.issuerConfigurations.isExternalSor(), "invalid.feature.not.allowed.external.sor",
                "Feature not allowed with external sor");
        return PREPARED | NO_JOIN;
    }
}
