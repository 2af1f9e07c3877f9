/*
 * Links a FinalAccount to a UsageLimit under a numeric id. Jackson builds it through the annotated
 * constructor, which turns a null id into 0, and equality and hash code use only that id, so the
 * linked account and limit play no part in comparison.
 */
package org.jpos.ee;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jpos.gl.FinalAccount;

public class UsageLimitAccount implements Cloneable, Serializable {
    private long id;
    private UsageLimit usageLimit;
    private FinalAccount finalAccount;

    public UsageLimitAccount() {
    }

    @JsonCreator
    public UsageLimitAccount(
            @JsonProperty("id") Long id,
            @JsonProperty("usageLimit") UsageLimit usageLimit,
            @JsonProperty("finalAccount") FinalAccount finalAccount
    ) {
        // Null id becomes 0, since unboxing a null Long into the long field would throw.
        this.id = id != null ? id : 0L;
        this.usageLimit = usageLimit;
        this.finalAccount = finalAccount;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public UsageLimit getUsageLimit() {
        return usageLimit;
    }

    public void setUsageLimit(UsageLimit usageLimit) {
        this.usageLimit = usageLimit;
    }

    public FinalAccount getFinalAccount() {
        return finalAccount;
    }

    public void setFinalAccount(FinalAccount finalAccount) {
        this.finalAccount = finalAccount;
    }

    /**
     * Two links with the same id are equal even if they point to different accounts or limits.
     */
    @Override
    public boolean equals(Object other) {
        if ((this == other)) {
            return true;
        }
        if (!(other instanceof UsageLimitAccount)) {
            return false;
        }
        UsageLimitAccount castOther = (UsageLimitAccount) other;
        return new EqualsBuilder()
                .append(this.getId(), castOther.getId())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.getId())
                .toHashCode();
    }
}
