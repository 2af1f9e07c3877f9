package org.jpos.jcard.sm.client;

import java.util.Map;

import org.jpos.jcard.sm.EMVContext;
import org.jpos.security.SMException;

/**
 * Security module operations for card verification values, EMV cryptograms and PINs. Every failure
 * surfaces as SMException.
 */
public interface SMClient {

    /**
     * The parameter order here is pan, serviceCode, exp, while calculateCVV takes pan, exp,
     * serviceCode. All are Strings, so a swap still compiles and silently changes the result.
     */
    boolean verifyCVV(String pan, String serviceCode, String exp, String cvv) throws SMException;

    /**
     * calculates CVV/iCVV.
     * @param pan account number
     * @param exp expiration date
     * @param serviceCode service code
     * @throws SMException
     */
    String calculateCVV(String pan, String exp, String serviceCode) throws SMException;

    /**
     * Calculate CVV2
     * @param pan
     * @param exp
     * @return cvv2 three or four digit value, signed at signature panel on back of card
     * @throws SMException
     */
    String calculateCVV2(String pan, String exp) throws SMException;

    /**
     * Validates the card's CVV2
     * @param pan
     * @param exp
     * @param cvv2 three- or four-digit number
     * @return true if succesful
     * @throws SMException
     */
    boolean verifyCVV2(String pan, String exp, String cvv2) throws SMException;

    /**
     * Calculate iCVV
     * @param pan
     * @param exp
     * @return Three digit value encoded on magnetic stripe
     * @throws SMException
     */
    String calculateICVV(String pan, String exp) throws SMException;

    /**
     * Validates the card's iCVV
     * @param pan
     * @param exp
     * @param icvv
     * @return true if valid
     * @throws SMException
     */
    boolean verifyICVV(String pan, String exp, String icvv) throws SMException;

    String echo(String msg) throws SMException;

    /**
     * Validate arcq from input data contained in DS context, and a given PAN
     *
     * @param ctx Data Store context
     * @return true if valid arqc
     * @throws SMException
     */
    boolean verifyARQC(String pan, EMVContext ctx) throws SMException;

    String generateARPC(String pan, EMVContext ctx) throws SMException;

    boolean verifyPIN(String pan, String ePinBlock, String pvv) throws SMException;

    String generatePVV(String pan) throws SMException;

    Map<String, Object> getKeysCheckSum() throws SMException;

    String[] generatePinAndPVV(String testPan) throws SMException;

    String generatePinBlock(String pan, String pin) throws SMException;

    String generateNewPvvUsingPinBlock(String pan, String pinBlock) throws SMException;

}
