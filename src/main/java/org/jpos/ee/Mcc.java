package org.jpos.ee;

import java.io.Serializable;

/** Merchant category code and the transaction category code it falls in. */
public class Mcc implements Serializable {
    private Long id;
    private String code;
    private Tcc tcc;

    public Tcc getTcc() {
        return tcc;
    }
}
