/*
 * Persistent merchant with a database id and a merchant identifier string.
 */
package org.jpos.ee;

import java.io.Serializable;

public class Merchant implements Serializable {
    private Long id;
    private String merchantId;
}
