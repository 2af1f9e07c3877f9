package org.jpos.jcard.conversion;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>This enum represents the supported tax types</p>
 *
 */
public enum TaxType {
    /**
     * Each code matches its constant name. Lookup goes by code, not by name(), so renaming a
     * constant must keep its code.
     */
    AR_RET_IIBB("AR_RET_IIBB"),
    AR_LEY_27541("AR_LEY_27541"),
    AR_RG_4240("AR_RG_4240"),
    AR_RG_4815("AR_RG_4815"),
    AR_RG_5272("AR_RG_5272");

    private final String code;

    TaxType(String code) {
        this.code = code;
    }

    /**
     * @return tax type code
     */
    public String getCode() {
        return this.code;
    }

    /**
     * Resolves a tax type enum by its code
     * @param type type to be resolved
     * @return tax type enum
     * @throws IllegalArgumentException if tax type is blank or cannot be identified by its code
     */
    public static TaxType resolveTaxType(final String type) {
        // Blank covers null, empty and whitespace-only input.
        if (StringUtils.isBlank(type)) {
            throw new IllegalArgumentException("tax type cannot be null");
        }
        // Matching ignores case, so "ar_rg_4240" resolves to AR_RG_4240.
        return Arrays.stream(TaxType.values())
                .filter(i -> type.equalsIgnoreCase(i.getCode()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("tax code " + type + " not identified"));
    }
}
