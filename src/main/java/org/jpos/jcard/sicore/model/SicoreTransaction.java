/*
 * Holds one taxed transaction as an immutable value that is either a credit or a debit, with the
 * amounts, tax codes and cardholder document needed for one SICORE report line. Instances are
 * meant to be built through createCredit or createDebit, which pass every argument through
 * unchanged and only fix the type. The report creator reads the getters and uses isCredit to
 * choose the voucher code and which amount fills the base-amount column. Equality and hashing
 * cover every field, so sets of these collapse only exact duplicates.
 */
package org.jpos.jcard.sicore.model;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jpos.ee.CardHolderIdentification;
import org.jpos.ee.TranLog;
import org.jpos.jcard.conversion.TaxType;

public class SicoreTransaction {
    /**
     * Credit lines get voucher code "05" and the base amount; debit lines get "03" and the tax
     * amount in that column.
     */
    public enum TransactionType {CREDIT, DEBIT}

    /**
     * Written as a 16-character zero-padded voucher number, for example 42 becomes
     * "0000000000000042"; an id longer than 16 digits makes the line fail.
     */
    private final Long id;
    private final Date date;
    private final BigDecimal transactionAmount;
    /**
     * Padded to 4 characters in the report, for example 7 becomes "0007"; taxRegimeCode is padded
     * to 3 the same way.
     */
    private final int taxCode;
    private final int taxRegimeCode;
    private final TaxType taxType;
    private final BigDecimal baseAmount;
    private final BigDecimal taxAmount;
    private final CardHolderIdentification cardHolderIdentification;
    private final TransactionType type;
    /**
     * Its id is quoted in the error raised when a report line for this transaction cannot be
     * built.
     */
    private final TranLog tranlog;

    /**
     * Should not be called directly. Use <b>createCredit</b> or <b>createDebit</b>
     */
    public SicoreTransaction(final Long id, final Date date, final BigDecimal transactionAmount,
                             final int taxCode, final int taxRegimeCode, final TaxType taxType,
                             final BigDecimal baseAmount, final BigDecimal taxAmount,
                             final CardHolderIdentification cardHolderIdentification,
                             final TransactionType type, final TranLog tranlog) {
        // No argument is checked here; a null type is stored but makes isCredit throw later.
        this.id = id;
        this.date = date;
        this.transactionAmount = transactionAmount;
        this.taxCode = taxCode;
        this.taxRegimeCode = taxRegimeCode;
        this.taxType = taxType;
        this.baseAmount = baseAmount;
        this.taxAmount = taxAmount;
        this.cardHolderIdentification = cardHolderIdentification;
        this.type = type;
        this.tranlog = tranlog;
    }

    /**
     * Takes the same arguments as createDebit and differs only in fixing the type to CREDIT.
     */
    public static SicoreTransaction createCredit(final Long id, final Date date, final BigDecimal transactionAmount,
                                                 final int taxCode, final int taxRegimeCode, final TaxType taxType,
                                                 final BigDecimal baseAmount, final BigDecimal taxAmount, final CardHolderIdentification cardHolderIdentification,
                                                 final TranLog tranlog) {
        return new SicoreTransaction(id, date, transactionAmount, taxCode, taxRegimeCode, taxType, baseAmount, taxAmount, cardHolderIdentification, TransactionType.CREDIT, tranlog);
    }

    public static SicoreTransaction createDebit(final Long id, final Date date, final BigDecimal transactionAmount,
                                                final int taxCode, final int taxRegimeCode, final TaxType taxType,
                                                final BigDecimal baseAmount, final BigDecimal taxAmount, final CardHolderIdentification cardHolderIdentification,
                                                final TranLog tranlog) {
        return new SicoreTransaction(id, date, transactionAmount, taxCode, taxRegimeCode, taxType, baseAmount, taxAmount, cardHolderIdentification, TransactionType.DEBIT, tranlog);
    }

    public Long getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public int getTaxCode() {
        return taxCode;
    }

    public int getTaxRegimeCode() {
        return taxRegimeCode;
    }

    public TaxType getTaxType() {
        return taxType;
    }

    public BigDecimal getBaseAmount() {
        return baseAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public TransactionType getType() {
        return type;
    }

    public TranLog getTranlog() {
        return tranlog;
    }

    /**
     * Calls equals on the stored type, so a null type throws NullPointerException instead of
     * returning false.
     */
    public boolean isCredit() {
        return type.equals(TransactionType.CREDIT);
    }

    public CardHolderIdentification getCardHolderIdentification() {
        return cardHolderIdentification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SicoreTransaction that = (SicoreTransaction) o;
        // BigDecimal fields compare with equals, so scale matters: amounts of 1.0 and 1.00 make
        // two transactions unequal.
        return new EqualsBuilder()
                .append(id, that.id)
                .append(date, that.date)
                .append(transactionAmount, that.transactionAmount)
                .append(taxCode, that.taxCode)
                .append(taxRegimeCode, that.taxRegimeCode)
                .append(taxType, that.taxType)
                .append(baseAmount, that.baseAmount)
                .append(taxAmount, that.taxAmount)
                .append(cardHolderIdentification, that.cardHolderIdentification)
                .append(type, that.type)
                .append(tranlog, that.tranlog)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Uses the same eleven fields as equals, so any field added to one must be added to the
        // other to keep set and map lookups consistent.
        return new HashCodeBuilder(17, 37)
                .append(id)
                .append(date)
                .append(transactionAmount)
                .append(taxCode)
                .append(taxRegimeCode)
                .append(taxType)
                .append(baseAmount)
                .append(taxAmount)
                .append(cardHolderIdentification)
                .append(type)
                .append(tranlog)
                .toHashCode();
    }
}
