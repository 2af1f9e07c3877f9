/*
 * Holds the EMV fields parsed from a request's ICC data, plus the chosen response, so an ARPC can
 * be built. The constructor reads the card fields from the TLV list and parses the issuer
 * application data. That data's cryptogram spec then builds the transaction data and supplies the
 * key derivation and ARPC methods. One of successDefault, failedDefault, setARC or setCSU must run
 * before buildTxnDataResponse or buildARPC, because both read the stored response data.
 */
package org.jpos.jcard.sm;

import java.util.Objects;
import java.util.Optional;

import org.jpos.jcard.emv.AdvancedIssuerApplicationData;
import org.jpos.jcard.emv.EmvConstants;
import org.jpos.security.ARPCMethod;
import org.jpos.security.MKDMethod;
import org.jpos.security.SKDMethod;
import org.jpos.tlv.TLVList;

public class EMVContext {

    private final AdvancedIssuerApplicationData iad;
    private final String seqNumber;
    private final String cryptogram;
    private final String appTransactionCounter;
    private final String unpredictableNumber;
    private final String txnData;

    /**
     * Set by the four response methods, with the last call winning; it stays null until one of
     * them runs.
     */
    String[] responseData = null;

    public EMVContext(TLVList tlv) {
        // The PAN sequence number defaults to "00" when its tag is absent from the request.
        seqNumber = Optional.ofNullable(tlv.getString(EmvConstants.PSN_TAG)).orElse("00");
        cryptogram = tlv.getString(EmvConstants.ARQC_TAG);
        appTransactionCounter = tlv.getString(EmvConstants.ATC_TAG);
        unpredictableNumber = tlv.getString(EmvConstants.UNPREDICTABLE_NUMBER_TAG);
        iad = AdvancedIssuerApplicationData.valueOf(tlv.getString(EmvConstants.ISSUER_APP_DATA_TAG));
        // Built once here as a String from the whole TLV list, so later edits to the list do not
        // change it.
        txnData = iad.getCryptogramSpec().getDataBuilder().buildARQCRequest(tlv, iad);
    }

    public String getSeqNumber() {
        return seqNumber;
    }

    public String getCryptogram() {
        return cryptogram;
    }

    public String getAppTransactionCounter() {
        return appTransactionCounter;
    }

    public String getUnpredictableNumber() {
        return unpredictableNumber;
    }

    public String getTxnData() {
        return txnData;
    }

    public AdvancedIssuerApplicationData getIad() {
        return iad;
    }

    public MKDMethod getMkdMethod() {
        return iad.getCryptogramSpec().getMkdMethod();
    }

    public SKDMethod getSkdMethod() {
        return iad.getCryptogramSpec().getSkdMethod();
    }

    public ARPCMethod getArpcMethod() {
        return iad.getCryptogramSpec().getArpcMethod();
    }

    public EMVContext successDefault() {
        responseData = iad.getCryptogramSpec().getDataBuilder().defaultARPCRequest(true);
        return this;
    }

    public EMVContext failedDefault() {
        responseData = iad.getCryptogramSpec().getDataBuilder().defaultARPCRequest(false);
        return this;
    }

    public EMVContext setARC(String data) {
        // Stores a single element, while setCSU stores csu then rc; the data builder receives the
        // array in that order.
        responseData = new String[]{data};
        return this;

    }

    public EMVContext setCSU(String csu, String rc) {
        responseData = new String[]{csu, rc};
        return this;
    }

    public String buildTxnDataResponse() {
        // Throws NullPointerException with this message when no response method has been called
        // yet.
        Objects.requireNonNull(responseData, "Response data is required");
        return iad.getCryptogramSpec().getDataBuilder().buildARPCRequest(responseData);
    }

    public String buildARPC(String cryptogram) {
        Objects.requireNonNull(responseData, "Response data is required");
        return iad.getCryptogramSpec().getDataBuilder().buildARPCResponse(cryptogram, this.responseData);

    }
}
