package org.jpos.ee;

/**
 * App specific CardHolderAddress Types
 */
public enum CardHolderAddressType {

     /**
      * Names are at most 7 characters, within the 10-character limit of CardHolderAddress.type.
      */
     LEGAL,
     MAILING;

}
