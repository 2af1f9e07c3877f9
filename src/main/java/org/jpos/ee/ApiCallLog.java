/*
 * JPA entity recording one API call with its dates, amounts, codes and optional links to a ledger
 * transaction and a card holder. The persistence provider reads and writes fields directly, and
 * other code sets them only through constructors, since there are no setters. A derived copy can
 * swap in a new irc and card holder while keeping everything else.
 */
package org.jpos.ee;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.jpos.gl.GLTransaction;

@Entity
@Access(AccessType.FIELD)
public class ApiCallLog implements Cloneable {

    /**
     * Assigned from a database sequence when the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    @Column(nullable = false)
    private Long id;
    /**
     * Primitive long, so it is 0 unless a constructor sets it.
     */
    private long localId;
    @Column(length = 8)
    private String node;
    @Column(length = 5)
    private String currencyCode;
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;
    @Temporal(TemporalType.TIMESTAMP)
    private Date transmissionDate;
    @Temporal(TemporalType.TIMESTAMP)
    private Date localTransactionDate;
    /**
     * The DATE temporal type stores only the calendar day, dropping any time of day.
     */
    @Temporal(TemporalType.DATE)
    private Date captureDate;
    @Column(length = 16)
    private String itc;
    @Column(length = 4)
    private String irc;
    /**
     * Precision 14 with scale 2 leaves twelve integer digits, so the largest storable amount is
     * 999999999999.99.
     */
    @Column(precision = 14, scale = 2)
    private BigDecimal amount;
    @Column(precision = 14, scale = 2)
    private BigDecimal additionalAmount;
    @Column(precision = 14, scale = 2)
    private BigDecimal replacementAmount;
    @Column(length = 32)
    private String ss;
    /**
     * Stored as binary of at most 16 bytes.
     */
    @Column(length = 16)
    private byte[] pdc;
    /**
     * ManyToOne fetches eagerly by default, so loading a log also loads its GL transaction, unlike
     * the lazy card holder below.
     */
    @ManyToOne
    @JoinColumn(name = "glTransaction")
    private GLTransaction glTransaction;
    /**
     * Lazy: the card holder is fetched only when first accessed, which needs an open session.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "cardholder")
    private CardHolder cardHolder;
    private Long invoice;


    /**
     * No-argument constructor for the persistence provider, leaving every field at its default.
     */
    public ApiCallLog() {
    }

    /**
     * Sets every field verbatim, with no null checks or defaults.
     */
    public ApiCallLog(Long id, long localId, String node, String currencyCode, Date date,
            Date transmissionDate, Date localTransactionDate, Date captureDate, String itc,
            String irc, BigDecimal amount, BigDecimal additionalAmount,
            BigDecimal replacementAmount,
            String ss, byte[] pdc, GLTransaction glTransaction, CardHolder cardHolder,
            Long invoice) {
        this.id = id;
        this.localId = localId;
        this.node = node;
        this.currencyCode = currencyCode;
        this.date = date;
        this.transmissionDate = transmissionDate;
        this.localTransactionDate = localTransactionDate;
        this.captureDate = captureDate;
        this.itc = itc;
        this.irc = irc;
        this.amount = amount;
        this.additionalAmount = additionalAmount;
        this.replacementAmount = replacementAmount;
        this.ss = ss;
        this.pdc = pdc;
        this.glTransaction = glTransaction;
        this.cardHolder = cardHolder;
        this.invoice = invoice;
    }

    /**
     * Copies every field of the given log, including its id, except irc and card holder, which
     * come from the arguments; the pdc array and referenced objects are shared, not duplicated.
     */
    public ApiCallLog(ApiCallLog apiCallLog, String irc, CardHolder cardHolder) {
        this.id = apiCallLog.getId();
        this.localId = apiCallLog.getLocalId();
        this.node = apiCallLog.getNode();
        this.currencyCode = apiCallLog.getCurrencyCode();
        this.date = apiCallLog.getDate();
        this.transmissionDate = apiCallLog.getTransmissionDate();
        this.localTransactionDate = apiCallLog.getLocalTransactionDate();
        this.captureDate = apiCallLog.getCaptureDate();
        this.itc = apiCallLog.getItc();
        this.irc = irc;
        this.amount = apiCallLog.getAmount();
        this.additionalAmount = apiCallLog.getAdditionalAmount();
        this.replacementAmount = apiCallLog.getReplacementAmount();
        this.ss = apiCallLog.getSs();
        this.pdc = apiCallLog.getPdc();
        this.glTransaction = apiCallLog.getGlTransaction();
        this.cardHolder = cardHolder;
        this.invoice = apiCallLog.getInvoice();
    }

    public Long getId() {
        return id;
    }

    public long getLocalId() {
        return localId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getNode() {
        return node;
    }

    public Date getDate() {
        return date;
    }

    public Date getLocalTransactionDate() {
        return localTransactionDate;
    }

    public Date getTransmissionDate() {
        return transmissionDate;
    }

    public Date getCaptureDate() {
        return captureDate;
    }

    public String getItc() {
        return itc;
    }

    public String getIrc() {
        return irc;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getAdditionalAmount() {
        return additionalAmount;
    }

    public BigDecimal getReplacementAmount() {
        return replacementAmount;
    }

    public String getSs() {
        return ss;
    }

    /**
     * Returns the stored array itself, so a caller that modifies it changes this log.
     */
    public byte[] getPdc() {
        return pdc;
    }

    public GLTransaction getGlTransaction() {
        return glTransaction;
    }

    public CardHolder getCardHolder() {
        return cardHolder;
    }

    public Long getInvoice() {
        return invoice;
    }
}
