/*
 * Holds one logged card transaction as a mutable bean: message fields, amounts, dates, lifecycle
 * counters, and links to the card, cardholder, ledger accounts, GL transaction and related TranLog
 * records. Most members are plain accessors. The logic that exists is in a few places: the ITC
 * helpers shorten the itc through getItcShort and test it against fixed code lists; three counters
 * are capped; and additionalData and emvValidations are JSON containers created on first write.
 * Identity for equals, hashCode and toString rests solely on id. Jackson can build an instance
 * through the annotated constructor, which fills only eight identifying fields.
 */
package org.jpos.ee;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.gl.FinalAccount;
import org.jpos.gl.GLTransaction;
import org.jpos.jcard.conversion.CurrencyConversionData;
import org.jpos.jcard.helper.JsonCurrencyConversionParser;
import org.jpos.util.Tags;

/**
 * Every field starts at its Java default and is filled through setters, except for the eight that
 * the two copying constructors assign.
 */
public class TranLog implements Cloneable,  Constants, Serializable, SoftDelete {
    /**
     * Nullable primary identity. equals, hashCode and toString read only this value, so it decides
     * membership in sets and maps.
     */
    private Long id;
    /**
     * Primitive, so an unset value reads as 0 rather than null, unlike id.
     */
    private long localId;
    private String node;
    private String acquirer;
    private String acquirerCountryCode;
    private String mid;
    private String tid;
    private String stan;
    private String rrn;
    private String lifecycleIndicator;
    private String lifecycleTrace;
    private String lifecycleSequence;
    private String lifecycleAuthToken;
    private String responseCode;
    private String approvalNumber;
    private String displayMessage;
    private String transactionCurrencyCode;
    private String currencyCode;
    private String totalCurrencyCode;
    private String functionCode;
    private String reasonCode;
    private String fileName;
    /**
     * reversalId, completionId, presentationId and voidId are nullable Long links, each paired
     * with an int counter. Only the reversal, completion and void counters have capped increment
     * methods.
     */
    private Long reversalId;
    private int reversalCount;
    private Long completionId;
    private int completionCount;
    private Long presentationId;
    private int presentationCount;
    private Long voidId;
    private int voidCount;
    private Date date;
    private Date transmissionDate;
    private Date localTransactionDate;
    private Date captureDate;
    private Date settlementDate;
    private long batchNumber;
    /**
     * Full internal transaction code. The classification helpers never read it whole; they work on
     * the shortened form from getItcShort.
     */
    private String itc;
    private String originalItc;
    /**
     * isApproved compares this field, not responseCode or rc, against a fixed value.
     */
    private String irc;
    private BigDecimal exchangeRate;

    private BigDecimal transactionAmount;
    private BigDecimal amount;
    private BigDecimal additionalAmount;

    /** Used as an additional amount in repeat/timeout connect messages. 
     * Sometimes it represent debt recoup type, sometimes it represent
     * new person balance on account 1 after a debit transaction,
     * depending on processor options
     */
    private BigDecimal replacementAmount;
    
    private BigDecimal acquirerFee;
    private BigDecimal issuerFee;
    private BigDecimal totalAmount;
    private String returnedBalances;
    private String rc;
    private String extrc;
    private String ss;
    private String ssData;
    private byte[] pdc;
    private String mcc;       // Merchant Category Code
    private int duration;

    private int outstanding;

    /**
     * request and response, like pdc above, keep the array reference the caller passed in. The
     * setters do not copy, so later writes to that array show through here.
     */
    private byte[] request;
    private byte[] response;
    /**
     * Holds a whole TranLog object rather than a numeric key, so reading it walks to the related
     * record directly.
     */
    private TranLog refId;
    private CardHolder cardHolder;
    private Card card;
    private FinalAccount account;
    private FinalAccount account2;
    private GLTransaction glTransaction;
    private CardAcceptor cardAcceptor;
    private GeoLocation geoLocation;
    /**
     * Raw Set of follow-up entries. addFollowUp adds to it but never creates it, so it must be
     * assigned before the first follow-up is added.
     */
    private Set followUps;
    /**
     * Free-form JSON object. The keyed setAdditionalData overloads create it empty when they find
     * it null.
     */
    private ObjectNode additionalData;
    private Tags tags;
    /**
     * Read by isDeleted and written by setDeleted. No method in this class changes its behaviour
     * based on it.
     */
    private boolean deleted;
    private String brandIdentifier;
    private UUID externalSorTxnId;
    private Long invoice;
    private String transactionBorder;
    private String approvalCode;
    /**
     * Currency conversion kept as a JSON string. getCurrencyConversionObject and the
     * CurrencyConversionData setter translate to and from it through JsonCurrencyConversionParser.
     */
    private String currencyConversion;
    private Integer atc;
    private IssuerSettlement issuerSettlement;
    private SicoreProcess sicoreProcess;
    private String bai;
    /**
     * mttIdentifier and recurrent are Boolean wrappers and may be null. Their is-getters return
     * the wrapper, so using one directly in a boolean condition throws NullPointerException while
     * it is unset.
     */
    private Boolean mttIdentifier;
    private Integer riskLevel;
    private BigDecimal surchargeFee;
    private BigDecimal cashback;
    private Boolean recurrent;
    private BigDecimal settlementAmount;
    private String settlementCurrencyCode;
    /**
     * JSON object of validation entries, created on first write by addEmvValidation or
     * setAbortValidationTcr7Cas.
     */
    private ObjectNode emvValidations;

    /**
     * Jackson binds the eight annotated properties through this constructor; every other field
     * keeps its default until a setter assigns it. localId is primitive, so it cannot hold null
     * and defaults to 0.
     */
    @JsonCreator
    public TranLog(@JsonProperty("id") Long id,@JsonProperty("localId") long localId,@JsonProperty("node") String node,@JsonProperty(
    "acquirer") String acquirer,@JsonProperty("mid") String mid,@JsonProperty("tid") String tid,@JsonProperty("stan") String stan,@JsonProperty("rrn") String rrn){
        this.id = id;
        this.localId = localId;
        this.node = node;
        this.acquirer = acquirer;
        this.mid = mid;
        this.tid = tid;
        this.stan = stan;
        this.rrn = rrn;
    }

    /**
     * Copies only id, localId, node, acquirer, mid, tid, stan and rrn; amounts, dates, counters
     * and links stay at their defaults. The copy keeps the same id, so equals treats it as equal
     * to the source. A null argument throws NullPointerException on the first getter call.
     */
    public TranLog(TranLog tranLog){
        this.id = tranLog.getId();
        this.localId = tranLog.getLocalId();
        this.node = tranLog.getNode();
        this.acquirer = tranLog.getAcquirer();
        this.mid = tranLog.getMid();
        this.tid = tranLog.getTid();
        this.stan = tranLog.getStan();
        this.rrn = tranLog.getRrn();
    }

    /**
     * Leaves every field at its default, with id null and all three counters at 0.
     */
    public TranLog() {}

    public Boolean isMttIdentifier() {
        return mttIdentifier;
    }

    public void setMttIdentifier(Boolean mttIdentifier) {
        this.mttIdentifier = mttIdentifier;
    }

    public Long getId () {
        return id;
    }

    /**
     * Changing id changes both equality and hash code, because those methods read nothing else.
     */
    public void setId (Long id) {
        this.id = id;
    }

    public long getLocalId () {
        return localId;
    }

    public void setLocalId (long localId) {
        this.localId = localId;
    }
    
    /**
     * Transaction currency code is the currency used at the POS terminal
     */
    public String getTransactionCurrencyCode () {
        return transactionCurrencyCode;
    }

    public void setTransactionCurrencyCode (String transactionCurrencyCode) {
        this.transactionCurrencyCode = transactionCurrencyCode;
    }

    /**
     * Currency code is the currency in which the cardholder
     * account is denominated.
     */
    public void setCurrencyCode (String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getTotalCurrencyCode () {
        return totalCurrencyCode;
    }

    public void setTotalCurrencyCode (String totalCurrencyCode) {
        this.totalCurrencyCode = totalCurrencyCode;
    }

    public void setFunctionCode (String functionCode) {
        this.functionCode = functionCode;
    }

    public String getFunctionCode() {
        return functionCode;
    }

    public void setReasonCode (String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setFileName (String fileName) {
        this.fileName = fileName;
    }

    public String getFileName () {
        return fileName;
    }

    /**
     * the node name that received this request ( for relaying nodes )
     */
    public String getNode () {
        return node;
    }

    public void setNode (String node) {
        this.node = node;
    }


    /**
     * acquirer is the source name
     */
    public String getAcquirer () {
        return acquirer;
    }

    public void setAcquirer (String acquirer) {
        this.acquirer = acquirer;
    }

    public String getAcquirerCountryCode () {
        return acquirerCountryCode;
    }

    public void setAcquirerCountryCode (String acquirerCountryCode) {
        this.acquirerCountryCode = acquirerCountryCode;
    }

    /**
     * Merchant Identification Number
     */
    public String getMid () {
        return mid;
    }

    public void setMid (String mid) {
        this.mid = mid;
    }

    /**
     * Terminal Identification Number
     */
    public String getTid() {
        return tid;
    }

    public void setTid (String tid) {
        this.tid = tid;
    }

    /**
     *  Sequential number of transaction in journal (DE11)
     */
    public String getStan() {
        return stan;
    }

    public void setStan (String stan) {
        this.stan = stan;
    }

    /**
     *  Reference number (DE37)
     */
    public String getRrn () {
        return rrn;
    }

    public void setRrn (String rrn) {
        this.rrn = rrn;
    }

    public String getLifecycleTrace () {
        return lifecycleTrace;
    }

    public void setLifecycleTrace (String lifecycleTrace) {
        this.lifecycleTrace = lifecycleTrace;
    }

    public String getLifecycleSequence() {
        return lifecycleSequence;
    }

    public void setLifecycleSequence (String lifecycleSequence) {
        this.lifecycleSequence = lifecycleSequence;
    }

    public String getLifecycleIndicator () {
        return lifecycleIndicator;
    }

    public void setLifecycleIndicator (String lifecycleIndicator) {
        this.lifecycleIndicator = lifecycleIndicator;
    }

    public String getLifecycleAuthToken() {
        return lifecycleAuthToken;
    }

    public void setLifecycleAuthToken (String lifecycleAuthToken) {
        this.lifecycleAuthToken = lifecycleAuthToken;
    }

    /**
     * DE039 (Response Code)
     * @return rc
     */
    public String getResponseCode () {
        return responseCode;
    }

    public void setResponseCode (String responseCode) {
        this.responseCode = responseCode;
    }

    public String getApprovalNumber () {
        return approvalNumber;
    }

    public void setApprovalNumber (String approvalNumber) {
        this.approvalNumber = approvalNumber;
    }

    public String getDisplayMessage () {
        return displayMessage;
    }

    public void setDisplayMessage (String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public int getReversalCount () {
        return reversalCount;
    }

    public void setReversalCount (int reversalCount) {
        this.reversalCount = reversalCount;
    }

    /**
     * Adds one but never goes above 999. From 998 the count becomes 999; from 999 it stays at 999.
     * If setReversalCount had stored a larger value, say 1200, the next call lowers it to 999.
     */
    public void incReversalCount () {
        setReversalCount (Math.min(getReversalCount()+1, 999));
    }

    public Long getReversalId () {
        return reversalId;
    }

    public void setReversalId (Long reversalId) {
        this.reversalId = reversalId;
    }

    public int getCompletionCount () {
        return completionCount;
    }

    public void setCompletionCount (int completionCount) {
        this.completionCount = completionCount;
    }

    /**
     * Same cap as incReversalCount: min(count + 1, 999), so 5 becomes 6 and 999 stays 999.
     */
    public void incCompletionCount () {
        setCompletionCount (Math.min(getCompletionCount()+1, 999));
    }

    public Long getCompletionId () {
        return completionId;
    }

    public void setCompletionId (Long completionId) {
        this.completionId = completionId;
    }

    public int getVoidCount () {
        return voidCount;
    }

    public void setVoidCount (int voidCount) {
        this.voidCount = voidCount;
    }

    /**
     * Same capped step as the other counters. Values at or above 999 end up at exactly 999.
     */
    public void incVoidCount () {
        setVoidCount (Math.min(getVoidCount()+1, 999));
    }

    public Long getVoidId () {
        return voidId;
    }

    public void setVoidId (Long voidId) {
        this.voidId = voidId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getLocalTransactionDate() {
        return localTransactionDate;
    }

    public void setLocalTransactionDate(Date localTransactionDate) {
        this.localTransactionDate = localTransactionDate;
    }
    
    /**
     * Represent the date on which the request is
     * sent to the host
     */
    public Date getTransmissionDate() {
        return transmissionDate;
    }

    public void setTransmissionDate(Date transmissionDate) {
        this.transmissionDate = transmissionDate;
    }

    public Date getCaptureDate() {
        return captureDate;
    }

    public void setCaptureDate(Date captureDate) {
        this.captureDate = captureDate;
    }

    public Date getSettlementDate() {
        return settlementDate;
    }

    /**
     * Represents the date of the funding file
     * on which the transaction will be funded.
     */
    public void setSettlementDate(Date settlementDate) {
        this.settlementDate = settlementDate;
    }

    public long getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(long batchNumber) {
        this.batchNumber = batchNumber;
    }

    /**
     * ItC (internal Transaction code) is used to
     * identify the type of this transaction
     */
    public String getItc() {
        return itc;
    }

    public void setItc (String itc) {
        this.itc = itc;
    }

    /**
     * ItC of original request
     */
    public String getOriginalItc() {
        return originalItc;
    }

    public void setOriginalItc (String originalItc) {
        this.originalItc = originalItc;
    }

    /**
     *  internal Transaction response code
     */
    public String getIrc() {
        return irc;
    }

    /**
     * True only when irc is exactly "0000". The literal is the receiver, so a null irc yields
     * false instead of throwing.
     */
    public boolean isApproved() {
        return "0000".equals(getIrc());
    }

    public void setIrc (String irc) {
        this.irc = irc;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate (BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    /**
     *  DE004 13,2
     */
    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount (BigDecimal transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    /**
     * amount (Amount from DE-54, slot1)
     */
    public BigDecimal getAmount () {
        return amount;
    }

    public void setAmount (BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTotalAmount () {
        return totalAmount;
    }

    public void setTotalAmount (BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /** Generic amount field (Amount from DE-54 slot2) */
    public BigDecimal getAdditionalAmount () {
        return additionalAmount;
    }

    public void setAdditionalAmount (BigDecimal additionalAmount) {
        this.additionalAmount = additionalAmount;
    }

    /** 
     * Used as an additional amount in repeat/timeout connect messages. 
     * Sometimes it represent debt recoup type, sometimes it represent
     * new person balance on account 1 after a debit transaction,
     * depending on processor options
     * @return amount
     */
    public BigDecimal getReplacementAmount () {
        return replacementAmount;
    }

    public void setReplacementAmount (BigDecimal replacementAmount) {
        this.replacementAmount = replacementAmount;
    }

    public BigDecimal getAcquirerFee () {
        return acquirerFee;
    }

    public void setAcquirerFee (BigDecimal fee) {
        this.acquirerFee = fee;
    }

    public BigDecimal getIssuerFee () {
        return issuerFee;
    }

    public void setIssuerFee (BigDecimal fee) {
        this.issuerFee = fee;
    
    }

    /**
     * hashData<br>
     * account1 [accountType]:[newBalance/newPerson]<br>
     * [currency]:[availableBalance]:[precision]:[balance]<br>
     * [currency]:[availableBalance]:[precision]:[balance]<br>
     * <br>
     * account2 [accountType]:[newBalance/newPerson]<br>
     * [currency]:[availableBalance]:[precision]:[balance]<br>
     * [currency]:[availableBalance]:[precision]:[balance]<br>
     * <br>
     */
    public String getReturnedBalances () {
        return returnedBalances;
    }

    public void setReturnedBalances (String returnedBalances) {
        this.returnedBalances = returnedBalances;
    }

    /**
     *  DE039, RFU / Reject Code
     */
    public String getRc () {
        return rc;
    }

    public void setRc (String rc) {
        this.rc = rc;
    }
    
    public String getExtrc () {
        return extrc;
    }
    
    public String getSs () {
        return ss;
    }

    public void setSs (String ss) {
        this.ss = ss;
    }

    public String getSsData () {
        return ssData;
    }

    public void setSsData (String ssData) {
        this.ssData = ssData;
    }

    public byte[] getPdc () {
        return pdc;
    }

    public void setPdc (byte[] pdc) {
        this.pdc = pdc;
    }

    /**
     *  Merchant Category Code
     */
    public String getMcc() {
        return mcc;
    }

    public void setMcc (String mcc) {
        this.mcc = mcc;
    }
    
    public void setExtrc (String extrc) {
        this.extrc = extrc;
    }

    public int getDuration () {
        return duration;
    }

    public void setDuration (int duration) {
        this.duration = duration;
    }

    public int getOutstanding () {
        return outstanding;
    }

    public void setOutstanding (int outstanding) {
        this.outstanding = outstanding;
    }

    public byte[] getRequest () {
        return request;
    }

    public void setRequest (byte[] request) {
        this.request = request;
    }

    public byte[] getResponse() {
        return response;
    }

    public void setResponse (byte[] response) {
        this.response = response;
    }

    // related transaction such as in the case of cancels,
    // completions, reversals
    public TranLog getRefId() {
        return refId;
    }

    public void setRefId(TranLog refId) {
        this.refId = refId;
    }

    public CardHolder getCardHolder() {
        return cardHolder;
    }

    public void setCardHolder(CardHolder cardHolder) {
        this.cardHolder = cardHolder;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public FinalAccount getAccount () {
        return account;
    }

    public void setAccount (FinalAccount account) {
        this.account = account;
    }

    public FinalAccount getAccount2 () {
        return account2;
    }

    public void setAccount2 (FinalAccount account2) {
        this.account2 = account2;
    }

    public org.jpos.gl.GLTransaction getGlTransaction () {
        return glTransaction;
    }

    public void setGlTransaction (org.jpos.gl.GLTransaction glTransaction) {
        this.glTransaction = glTransaction;
    }

    /**
     * Shortens itc, then checks the result with String.contains against one literal string. This
     * is a substring search over the whole text, not a match against separate list entries.
     * Example: itc "200.01.03" shortens to "200.01", which occurs in the text, so the result is
     * true; "wcredit" is kept whole and is also found. A null itc gives false.
     */
    public boolean hasImpactOnAvailableBalance () {
        String itcShort = getItcShort();
        return itcShort != null && "wcredit, wdebit, wtransfer, 100.00, 100.01, 100.09 , 200.00, 200.01, 200.09, 200.40".contains(itcShort);
    }

    /**
     * Same substring check against the purchase codes. "100.00.15" shortens to "100.00" and gives
     * true, while "100.01" does not occur in this text and gives false.
     */
    public boolean isPurchase () {
        String itcShort = getItcShort();
        return itcShort != null && "100.00, 100.09, 200.00, 200.09".contains(itcShort);
    }
    
    /**
     * "200.01.00" has its second dot at index 6, shortens to "200.01", is found in the text, and
     * so counts as a withdrawal.
     */
    public boolean isWithdrawal () {
        String itcShort = getItcShort();
        return itcShort != null && "100.01, 200.01".contains(itcShort);
    }
    
    /**
     * Only "wtransfer" and "200.40" appear here. "200.40.02" shortens to "200.40" and matches.
     */
    public boolean isTransfer () {
        String itcShort = getItcShort();
        return itcShort != null && "wtransfer,200.40".contains(itcShort);
    }

    /**
     * This list includes codes that hasImpactOnAvailableBalance does not, such as "100.20" and
     * "220.20". Those credits therefore are not flagged as touching the available balance;
     * "wcredit" is in both lists.
     */
    public boolean isCredit () {
        String itcShort = getItcShort();
        return itcShort != null && "wcredit,100.20,200.20,220.20".contains(itcShort);
    }
    /**
     * True for a purchase, a withdrawal, or a code whose short form occurs inside the text
     * "wdebit". That last test runs the other way from the other helpers: it looks for the code
     * inside the literal. && binds before ||, so the null check guards only the last test; the
     * first two guard null themselves.
     */
    public boolean isDebit () {
        return isPurchase() || isWithdrawal() || getItcShort() != null && "wdebit".contains(getItcShort());
    }

    /**
     * Works only on its argument, never on a field. Names of six characters or fewer, and null,
     * come back unchanged. For longer names the dot search starts at index 4, which skips a dot at
     * index 3. Example: "100.00.01" has dots at 3 and 6; the search finds 6, and substring(0, 6)
     * gives "100.00". "wcredit" has no dot from index 4 on, so indexOf returns -1 and the name is
     * returned as is. A found position is always at least 4, so pos > 0 only separates found from
     * -1.
     */
    public String getItcShort (String txnName) {
        if (txnName != null && txnName.length() > 6) {
            int pos = txnName.indexOf('.', 4);
            txnName = pos > 0 ? txnName.substring(0, pos) : txnName;
        }
        return txnName;
    }

    /**
     * Applies the shortening to the current itc; yields null when itc is null. Each classification
     * helper calls this anew.
     */
    public String getItcShort () {
        return getItcShort (getItc());
    }

    public void setCardAcceptor (CardAcceptor cardAcceptor) {
        this.cardAcceptor = cardAcceptor;
    }

    public CardAcceptor getCardAcceptor () {
        return cardAcceptor;
    }

    public void setGeoLocation (GeoLocation geoLocation) {
        this.geoLocation = geoLocation;
    }

    public GeoLocation getGeoLocation () {
        return geoLocation;
    }

    public void setFollowUps (Set followUps) {
        this.followUps = followUps;
    }

    public Set getFollowUps () {
        return followUps;
    }

    /**
     * Wraps date and detail in a TranLogFollowUp that points back to this record, then adds it to
     * followUps. The set is not created here, so calling this while followUps is null throws
     * NullPointerException.
     */
    public void addFollowUp(Date date, String detail) {
        getFollowUps().add(new TranLogFollowUp(this, date, detail));
    }

    public UUID getExternalSorTxnId() {
        return externalSorTxnId;
    }

    public void setExternalSorTxnId(UUID externalSorTxnId) {
        this.externalSorTxnId = externalSorTxnId;
    }

    /**
     * Returns null when no card is linked; otherwise returns whatever the card reports as its
     * product.
     */
    public CardProduct getCardProduct () {
        return getCard() != null ? getCard().getCardProduct() : null;
    }

    public ObjectNode getAdditionalData () {
        return additionalData;
    }

    /**
     * Replaces the whole object. Passing null clears it, and the next keyed setter then starts a
     * fresh empty one.
     */
    public void setAdditionalData (ObjectNode additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * Creates an empty ObjectNode from the shared JsonNodeFactory if none exists, then stores the
     * nested object under fieldName. ObjectNode.set replaces an existing entry of the same name,
     * so repeated calls with one name keep only the last object.
     */
    public void setAdditionalData(String fieldName, ObjectNode additionalData) {
        if (this.additionalData == null)
            this.additionalData = new ObjectNode(JsonNodeFactory.instance);

        this.additionalData.set(fieldName, additionalData);
    }

    /**
     * Creates the container the same way, but stores a text value through put. put also overwrites
     * any earlier entry under that name, and a null value is stored as a JSON null.
     */
    public void setAdditionalData(String fieldName, String value) {
        if (this.additionalData == null)
            this.additionalData = new ObjectNode(JsonNodeFactory.instance);

        this.additionalData.put(fieldName, value);
    }

    public Tags getTags() {
        return tags;
    }

    public void setTags(Tags tags) {
        this.tags = tags;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getBrandIdentifier() {
        return brandIdentifier;
    }

    public void setBrandIdentifier(String brandIdentifier) {
        this.brandIdentifier = brandIdentifier;
    }

    public Long getInvoice() {
        return invoice;
    }

    public void setInvoice(Long invoice) {
        this.invoice = invoice;
    }

    public String getTransactionBorder() {
        return transactionBorder;
    }

    public void setTransactionBorder(String transactionBorder) {
        this.transactionBorder = transactionBorder;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    /**
     * Exact, case-sensitive comparison with transactionBorder. null or any other text reads as not
     * international.
     */
    public boolean isInternational() {
        return "INTERNATIONAL".equals(transactionBorder);
    }

    public String getCurrencyConversion() {
        return currencyConversion;
    }

    /**
     * Returns null when no string is stored; otherwise hands the stored JSON to the parser.
     * Malformed text reaches the caller as JsonProcessingException.
     */
    public CurrencyConversion getCurrencyConversionObject () throws JsonProcessingException {
        if (currencyConversion == null) {
            return null;
        }
        
        return JsonCurrencyConversionParser.deserialize (currencyConversion);
    }

    /**
     * Stores the text as given, without checking that it parses. A bad value only surfaces later,
     * in getCurrencyConversionObject.
     */
    public void setCurrencyConversion(String currencyConversion) {
        this.currencyConversion = currencyConversion;
    }

    /**
     * Serializes the object to JSON before assigning it. If serialization throws, the assignment
     * never runs, and the previously stored string stays in place.
     */
    public void setCurrencyConversion (CurrencyConversionData conversion) throws JsonProcessingException {
        this.currencyConversion = JsonCurrencyConversionParser.serialize(conversion);
    }

    public void setRecurrent(Boolean recurrent) {
        this.recurrent = recurrent;
    }

    public Boolean isRecurrent() {
        return recurrent;
    }

    public IssuerSettlement getIssuerSettlement() {
        return issuerSettlement;
    }

    public void setIssuerSettlement(IssuerSettlement issuerSettlement) {
        this.issuerSettlement = issuerSettlement;
    }

    public Integer getAtc() {
        return atc;
    }

    public void setAtc(Integer atc) {
        this.atc = atc;
    }

    public BigDecimal getSurchargeFee() {
        return surchargeFee;
    }

    public BigDecimal getCashback() {
        return cashback;
    }

    public void setSurchargeFee(BigDecimal surchargeFee) {
        this.surchargeFee = surchargeFee;
    }

    public void setCashback(BigDecimal cashback) {
        this.cashback = cashback;
    }

    public SicoreProcess getSicoreProcess() {
        return sicoreProcess;
    }

    public void setSicoreProcess(SicoreProcess sicoreProcess) {
        this.sicoreProcess = sicoreProcess;
    }

    public Long getPresentationId() {
        return presentationId;
    }

    /**
     * Id of the transaction that generated this presentation.
     * It may be null.
     * @param presentationId
     */
    public void setPresentationId(Long presentationId) {
        this.presentationId = presentationId;
    }

    /**
     * Unlike the reversal, completion and void counters, this one has no capped increment. Callers
     * set the value directly, and any int is accepted.
     */
    public int getPresentationCount() {
        return presentationCount;
    }

    public void setPresentationCount(int presentationCount) {
        this.presentationCount = presentationCount;
    }

    public String getBai() {
        return bai;
    }

    public void setBai(String bai) {
        this.bai = bai;
    }

    public Integer getRiskLevel() {
        return riskLevel;
    }

    public void setRiskLevel(Integer riskLevel) {
        this.riskLevel = riskLevel;
    }

    public BigDecimal getSettlementAmount() {
        return settlementAmount;
    }

    public void setSettlementAmount(BigDecimal settlementAmount) {
        this.settlementAmount = settlementAmount;
    }

    public String getSettlementCurrencyCode() {
        return settlementCurrencyCode;
    }

    public void setSettlementCurrencyCode(String settlementCurrencyCode) {
        this.settlementCurrencyCode = settlementCurrencyCode;
    }

    public ObjectNode getEmvValidations() {
        return emvValidations;
    }

    public void setEmvValidations(ObjectNode emvValidations) {
        this.emvValidations = emvValidations;
    }

    /**
     * Creates emvValidations on first use, then stores the node under fieldName, replacing any
     * earlier validation with that name.
     */
    public void addEmvValidation(String fieldName , ObjectNode validation) {
         if (this.emvValidations == null)
            this.emvValidations = new ObjectNode(JsonNodeFactory.instance);

        this.emvValidations.set (fieldName, validation);
    }

    /**
     * Writes a plain text entry into the same emvValidations object that addEmvValidation uses. A
     * name used by both keeps whichever call came last.
     */
    public void setAbortValidationTcr7Cas(String fieldName, String value) {
        if (this.emvValidations == null)
            this.emvValidations = new ObjectNode(JsonNodeFactory.instance);

        this.emvValidations.put (fieldName, value);
    }
    /**
     * Prints only id; no other field, including the request and response bytes, appears in the
     * output.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("id", getId())
            .toString();
    }

    /**
     * Equality rests on id alone, and the type check uses instanceof, so a subclass instance with
     * the same id is equal. Two records whose ids are both null compare equal, because
     * EqualsBuilder treats two nulls as a match.
     */
    @Override
    public boolean equals(Object other) {
        if ( !(other instanceof TranLog) ) return false;
        TranLog castOther = (TranLog) other;
        return new EqualsBuilder()
            .append(this.getId(), castOther.getId())
            .isEquals();
    }

    /**
     * Built from id only, consistent with equals. If id changes after the object is placed in a
     * hash-based set or map, its hash changes too, and lookups for it stop finding it.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
            .append(this.getId())
            .toHashCode();
    }

}
