package org.jpos.ee;

import java.io.Serializable;
import java.util.Map;

/** A result code: id is the internal result code (IRC), name the mnemonic used by the participants. */
public class ResultCode implements Serializable {
    private Long id;
    private String name;
    private Map<String, ResultCodeInfo> locales;

    public Long getId() {
        return id;
    }

    Map<String, ResultCodeInfo> getLocales() {
        return locales;
    }
}
