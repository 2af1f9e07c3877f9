package org.jpos.ee;

/**
 * Holds only constant keys naming card data elements stored in a secure map.
 */
public final class SecureMapElement {

    public static final String PAN = "P";

    public static final String PIN_VALIDATION_DATA = "PVD";

    public static final String SERVICE_CODE = "S";

    public static final String CARD_NAME = "N";

    public static final String CVV2 = "CVV2";
}
