/*
 * Serializable holder linking a cardholder to an invoice id and a type string. Values are set only
 * through the all-fields constructor and read through getters.
 */
package org.jpos.ee;

import java.io.Serializable;

public class InvoiceAccount implements Serializable {

    private Long id;

    private CardHolder cardholder;

    private Long invoiceId;

    private String type;

    /**
     * Leaves every field null; the class has no setters, so such an instance stays empty.
     */
    public InvoiceAccount() {
    }

    public InvoiceAccount(Long id, CardHolder cardholder, Long invoiceId, String type) {
        this.id = id;
        this.cardholder = cardholder;
        this.invoiceId = invoiceId;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public CardHolder getCardholder() {
        return cardholder;
    }

    public Long getInvoiceId() {
        return invoiceId;
    }

    public String getType() {
        return type;
    }
}
