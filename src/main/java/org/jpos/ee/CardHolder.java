/*
 * Persistent cardholder holding identity and name fields, an active flag with start and end dates,
 * the owning Issuer, and sets of addresses, identifications and phones. Equality and hashing rest
 * only on the database id.
 */
package org.jpos.ee;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

public class CardHolder implements Serializable {
    private Long id;
    private String realId;
    private String firstName;
    private String middleName;
    private String lastName;
    private String lastName2;
    private String nationalIdentifier;
    /**
     * The active flag, startDate and endDate are independent fields, and nothing in this class
     * checks them against each other.
     */
    private boolean active;
    private Date startDate;
    private Date endDate;
    private Issuer issuer;
    private Set<CardHolderAddress> addresses;
    private Set<CardHolderIdentification> identifications;
    private Set<CardHolderPhone> phones;

    public Long getId() {
        return id;
    }

    public void setRealId(String realId) {
        this.realId = realId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName2() {
        return lastName2;
    }

    public String getNationalIdentifier() {
        return nationalIdentifier;
    }

    public void setNationalIdentifier(String nationalIdentifier) {
        this.nationalIdentifier = nationalIdentifier;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Issuer getIssuer() {
        return issuer;
    }

    public void setIssuer(Issuer issuer) {
        this.issuer = issuer;
    }

    /**
     * Returns the field itself, so changes made to the set affect this holder.
     */
    public Set<CardHolderAddress> getAddresses() {
        return addresses;
    }

    public Set<CardHolderIdentification> getIdentifications() {
        return identifications;
    }

    @Override
    public boolean equals(Object o) {
        // Two holders are equal only when both have the same non-null id, so a holder whose id is
        // null equals nothing, itself included.
        return o instanceof CardHolder && getId() != null && getId().equals(((CardHolder) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the id alone, giving 0 for a null id. A holder's hash therefore changes once its id
        // is assigned, which matters if it sits in a hash-based set before then.
        return Objects.hashCode(getId());
    }
}
