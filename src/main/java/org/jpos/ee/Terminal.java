/*
 * Persistent terminal with its identifier and the Merchant it belongs to.
 */
package org.jpos.ee;

import java.io.Serializable;

public class Terminal implements Serializable {
    private Long id;
    private String terminalId;
    private Merchant merchant;
}
