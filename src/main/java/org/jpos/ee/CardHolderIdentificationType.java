package org.jpos.ee;

/**
 * App specific CardHolderIdentification Types
 */
public enum CardHolderIdentificationType {

    /**
     * Adding or reordering constants changes their ordinal() values.
     */
    DNI,
    CUIT,
    CUIL;

}
