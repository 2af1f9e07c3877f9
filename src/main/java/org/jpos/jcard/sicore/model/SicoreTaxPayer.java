/*
 * Immutable record of one cardholder for the report: the id, four name parts, one identification
 * and the fiscal address, stored by reference as passed.
 */
package org.jpos.jcard.sicore.model;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jpos.ee.CardHolderAddress;
import org.jpos.ee.CardHolderIdentification;

/**
 * A cardholder in the SICORE tax payers report
 */
public class SicoreTaxPayer {
    private final Long id;
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String lastName2;
    private final CardHolderIdentification identification;
    private final CardHolderAddress fiscalAddress;

    public SicoreTaxPayer(final Long id, final String firstName, final String middleName, final String lastName,
                          final String lastName2, final CardHolderIdentification identification,
                          final CardHolderAddress fiscalAddress) {
        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.lastName2 = lastName2;
        this.identification = identification;
        this.fiscalAddress = fiscalAddress;
    }

    public Long getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public CardHolderIdentification getIdentification() {
        return identification;
    }

    public CardHolderAddress getFiscalAddress() {
        return fiscalAddress;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SicoreTaxPayer that = (SicoreTaxPayer) o;
        // Equality uses only the id and the four name fields. Records that differ only in
        // identification or fiscal address are therefore equal, and a HashSet keeps only the first
        // of them.
        return new EqualsBuilder()
                .append(id, that.id)
                .append(firstName, that.firstName)
                .append(middleName, that.middleName)
                .append(lastName, that.lastName)
                .append(lastName2, that.lastName2)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Appends the same five fields in the same order as equals, so equal objects get equal
        // hashes. 17 and 37 are the builder's odd starting value and multiplier.
        return new HashCodeBuilder(17, 37).append(id).append(firstName).append(middleName)
                .append(lastName).append(lastName2).toHashCode();
    }
}
