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

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    Map<String, ResultCodeInfo> getLocales() {
        return locales;
    }

    public void setLocales(Map<String, ResultCodeInfo> locales) {
        this.locales = locales;
    }
}
