/*
 * Holds the registry name of the SSM client; the class cannot be instantiated.
 */
package org.jpos.jcard.sm;

public class SSMConstant {

    public static final String SSM_NAME = "ssm";

    private SSMConstant() {
        throw new IllegalStateException("Utility class");
    }
}
