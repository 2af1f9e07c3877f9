/*
 * Carries one settlement date's international and domestic amounts for JSON output. Jackson writes
 * the fields under the names date, amount_international and amount_domestic.
 */
package org.jpos.ee;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class IssuerDebtReportDTO implements Serializable {

    /**
     * Written as a day-only string, so the time of day is dropped; two settlement dates on the
     * same day serialize identically.
     */
    @JsonFormat(pattern="yyyy-MM-dd")
    @JsonProperty("date")
    private Date settlementDate;
    /**
     * BigDecimal keeps its scale, so 10.5 and 10.50 are written differently.
     */
    @JsonProperty("amount_international")
    private BigDecimal amountInternational;
    @JsonProperty("amount_domestic")
    private BigDecimal amountDomestic;

    /**
     * The only constructor takes all three values; the setters allow later changes, for example
     * after totals are recomputed.
     */
    public IssuerDebtReportDTO(Date settlementDate, BigDecimal amountInternational, BigDecimal amountDomestic) {
        this.settlementDate = settlementDate;
        this.amountInternational = amountInternational;
        this.amountDomestic = amountDomestic;
    }

    public Date getSettlementDate() {
        return settlementDate;
    }

    public void setSettlementDate(Date settlementDate) {
        this.settlementDate = settlementDate;
    }

    public BigDecimal getAmountInternational() {
        return amountInternational;
    }

    public void setAmountInternational(BigDecimal amountInternational) {
        this.amountInternational = amountInternational;
    }

    public BigDecimal getAmountDomestic() {
        return amountDomestic;
    }

    public void setAmountDomestic(BigDecimal amountDomestic) {
        this.amountDomestic = amountDomestic;
    }
}
