package org.jpos.jcard.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;

/**
 * Results of the EMV data checks, by checked field: {@code {"amount": {...}, "country_code": {...}}}
 */
public class EmvValidations {
    private final Map<String, FieldInfo> fields = new LinkedHashMap<>();

    public void setFieldData(String name, FieldInfo info) {
        fields.put(name, info);
    }

    @JsonAnyGetter
    public Map<String, FieldInfo> getFields() {
        return fields;
    }
}
