/*
 * Holds EMV tag numbers as integer constants, each one equal to the hex tag named in its comment,
 * plus one default field value. The class cannot be instantiated.
 */
package org.jpos.jcard.emv;

public class EmvConstants {

    /**
     * Throws even when the constructor is reached by reflection, so the class is used only through
     * its static members.
     */
    private EmvConstants() {
        throw new IllegalStateException("Utility class");
    }

    /*
     * Tag '9F02'
     */
    public static final int AMOUNT_TAG = 0x9F02;

    /*
     * Tag '9F03'
     */
    public static final int AMOUNT_OTHER_TAG = 0x9F03;

    /*
     * Tag '9F1A'
     */
    public static final int COUNTRY_CODE_TAG = 0x9F1A;

    /*
     * Tag '95'
     */
    public static final int TERMINAL_VERIFICATION_RESULT_TAG = 0x95;

    /*
     * Tag '5F2A'
     */
    public static final int CURRENCY_CODE_TAG = 0x5F2A;

    /*
     * Tag '9A'
     */
    public static final int TRANSACTION_DATE_TAG = 0x9A;

    /*
     * Tag '9C'
     */
    public static final int TRANSACTION_TYPE_TAG = 0x9C;

    /*
     * Tag '9F37'
     */
    public static final int UNPREDICTABLE_NUMBER_TAG = 0x9F37;

    /*
     * Tag '82'
     */
    public static final int APP_INTERCHANGE_PROFILE_TAG = 0x82;

    /*
     * Tag '9F36'
     */
    public static final int ATC_TAG = 0x9F36;

    /*
     * Tag '5F34'
     */
    public static final int PSN_TAG = 0x5F34;

    /*
     * Tag '9F26'
     */
    public static final int ARQC_TAG = 0x9F26;

    /*
     * Tag '91'
     */
    public static final int ARPC_TAG = 0x91;

    /*
     * Tag '9F10'
     */
    public static final int ISSUER_APP_DATA_TAG = 0x9F10;

    /**
     * Twelve zero digits, the numeric length of an amount field such as tag 9F03.
     */
    public static final String AMOUNT_OTHER_DEFAULT = "000000000000";
}
