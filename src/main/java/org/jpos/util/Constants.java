/*
 * Holds a shared constant for the empty string.
 */
package org.jpos.util;

public class Constants {

    public static final String STRING_EMPTY = "";
}
