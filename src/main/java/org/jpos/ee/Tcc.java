/*
 * Persistent transaction category code, which an Mcc points to through getTcc.
 */
package org.jpos.ee;

import java.io.Serializable;

/** Transaction category code. */
public class Tcc implements Serializable {
    private Long id;
    private String code;

    public String getCode() {
        return code;
    }
}
