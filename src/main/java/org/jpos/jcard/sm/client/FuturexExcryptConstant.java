/*
 * Holds configuration property names as string constants: host, port and pass for the connection,
 * the key names cvk, mkac, pek, pvka, pvkb and pvki, and cert-path. The private constructor
 * throws, so the class is only used through its static fields.
 */
package org.jpos.jcard.sm.client;

/**
 * Constants specific to the {@link FuturexExcryptClient}
 *
 * @see SMClientConstant
 */
@SuppressWarnings("java:S1192")
public class FuturexExcryptConstant {

    public static final String HOST_PROP = "host";
    public static final String PORT_PROP = "port";
    public static final String PASS_PROP = "pass";
    public static final String CVK_PROP = "cvk";
    public static final String MKAC_PROP = "mkac";
    public static final String PEK_PROP = "pek";
    public static final String PVK_A_PROP = "pvka";
    public static final String PVK_B_PROP = "pvkb";
    public static final String PVKI_PROP = "pvki";
    public static final String CERT_PATH_PROP = "cert-path";

    private FuturexExcryptConstant() {
        throw new IllegalStateException("Utility class");
    }
}
