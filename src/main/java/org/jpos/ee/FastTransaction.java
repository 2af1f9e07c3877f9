/*
 * Read-only Hibernate entity over table fast_transacc. Each row carries an id, account, layers,
 * entry details, tags, an amount and a timestamp. It can also be built by Jackson through the
 * annotated constructor. Hibernate's @Immutable makes it skip updates to loaded instances, so the
 * setters change only the object in memory. FastTransactionManager counts these rows per account
 * within a time window, and equality rests on the id alone.
 */
package org.jpos.ee;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.hibernate.annotations.Immutable;

@Entity
@Table (name = "fast_transacc")
@Immutable
public class FastTransaction implements Cloneable, Serializable {

    // No generator is declared, so the id comes from the table row or from the caller.
    @Column
    @Id
    private Long id;

    @Column
    private Long account;

    @Column
    private Long layers;

    @Column (name = "entry_details")
    private String entryDetails;

    @Column
    private String tags;

    @Column
    private BigDecimal amount;

    // FastTransactionManager compares this value against both ends of its window, inclusively.
    @Column
    private Date timestamp;

    // Hibernate uses this no-argument constructor to create instances when reading rows.
    public FastTransaction() {

    }

    @JsonCreator
    public FastTransaction(@JsonProperty("id") Long id,
                   @JsonProperty("account") Long account,
                   @JsonProperty("layers") Long layers,
                   @JsonProperty("entryDetails") String entryDetails,
                   @JsonProperty("tags") String tags,
                   @JsonProperty("amount") BigDecimal amount,
                   @JsonProperty("timestamp") Date timestamp){
        this.id = id;
        this.account = account;
        this.layers = layers;
        this.entryDetails = entryDetails;
        this.tags = tags;
        this.amount = amount;
        this.timestamp = timestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAccount() {return account;}

    public void setAccount(Long account) {this.account = account;}

    public Long getLayers() {return layers;}

    public void setLayers(Long layers) {this.layers = layers;}

    public String getEntryDetails() {return entryDetails;}

    public void setEntryDetails(String entryDetails) {this.entryDetails = entryDetails;}

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    // Compares id only through instanceof, so two instances whose ids are both null compare equal.
    public boolean equals(Object other) {
        if ( !(other instanceof FastTransaction) ) return false;
        FastTransaction castOther = (FastTransaction) other;
        return new EqualsBuilder().append(getId(), castOther.getId()).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the id only, consistent with equals.
        return new HashCodeBuilder().append(getId()).toHashCode();
    }

    @Override
    public String toString() {
        return "FastTransaction{" +
                "id=" + id +
                ", account=" + account +
                ", layers=" + layers +
                ", entryDetails='" + entryDetails + '\'' +
                ", tags='" + tags + '\'' +
                ", amount=" + amount +
                ", timestamp=" + timestamp +
                '}';
    }
}
