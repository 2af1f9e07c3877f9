/*
 * Kinds of personal or business identification and tax numbers.
 */
package org.jpos.ee;

public enum IdentificationType {
    DNI,
    CUIT,
    CUIL,
    SSN,
    TIN,
    SIN,
    NIN,
    PASSPORT_NUMBER,
    DRIVERS_LICENSE,
    BUSINESS_NUMBER,
    BUSINESS_TAX_ID,
    TAXPAYER_REFERENCE
}
