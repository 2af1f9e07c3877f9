/*
 * Card data object holding identifiers, masked number parts, lifecycle states, dates and links to
 * holder, product and accounts. Whether a card is physical depends only on its type, and that
 * choice decides which of the physical or virtual state fields isActive reads. Cards can be built
 * empty, from JSON through the annotated constructor, or as a shallow copy of another card.
 * Equality and hashing use the id alone, and toString shows only the bin and last four digits.
 */
package org.jpos.ee;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.gl.FinalAccount;

public class Card implements Cloneable, Serializable {

    /**
     * Wrapper Long, so it is null until assigned; equals and hashCode depend on it alone.
     */
    private Long id;
    /**
     * Primitive, so a JSON realId that is null or absent becomes 0 rather than null.
     */
    private long realId;
    private String bin;
    private String lastFour;
    private String kid;
    private String hash;
    private String observationState;
    private byte[] secureData;
    /**
     * Package-private, unlike the other fields, so classes in org.jpos.ee can read and write it
     * directly.
     */
    String token;
    /**
     * Within this class, only the copy constructor assigns it; it has no getter or setter.
     */
    private CardState state;
    /**
     * Read by isActive only when type is PHYSICAL; virtualState is used otherwise.
     */
    private PhysicalCardState physicalState;
    private VirtualCardState virtualState;
    private Date startDate;
    private Date endDate;
    private CardHolder cardHolder;
    private CardProduct cardProduct;
    private FinalAccount account;
    private UsageLimit usageLimit;
    private CardType type;
    /**
     * Raw Map with no declared key or value types; the copy constructor shares the same map
     * instance.
     */
    private Map accounts;
    private boolean smart;
    private boolean virtual;
    private Date createdTime;
    private Date lastModified;
    private String csn;
    /**
     * Transient, so Java serialization skips it and a deserialized card has a null pan.
     */
    private transient String pan;
    private Date embossedAt;

    /**
     * Starts with no physical state and virtual state CREATED; type stays null, so the new card
     * counts as virtual.
     */
    public Card() {
        setPhysicalState(null);
        setVirtualState(VirtualCardState.CREATED);
    }

    /**
     * A null realId becomes 0 and a null smart or virtual becomes false. State, type, observation
     * state and embossing date are not read, so they stay null, and virtualState is not set to
     * CREATED as the no-argument constructor does.
     */
    @JsonCreator
    public Card(
            @JsonProperty("id") Long id,
            @JsonProperty("realId") Long realId,
            @JsonProperty("bin") String bin,
            @JsonProperty("lastFour") String lastFour,
            @JsonProperty("kid") String kid,
            @JsonProperty("hash") String hash,
            @JsonProperty("secureData") byte[] secureData,
            @JsonProperty("token") String token,
            @JsonProperty("startDate") Date startDate,
            @JsonProperty("endDate") Date endDate,
            @JsonProperty("cardHolder") CardHolder cardHolder,
            @JsonProperty("cardProduct") CardProduct cardProduct,
            @JsonProperty("account") FinalAccount account,
            @JsonProperty("accounts") Map accounts,
            @JsonProperty("smart") Boolean smart,
            @JsonProperty("virtual") Boolean virtual,
            @JsonProperty("createdTime") Date createdTime,
            @JsonProperty("lastModified") Date lastModified,
            @JsonProperty("pan") String pan,
            @JsonProperty("usageLimit") UsageLimit usageLimit,
            @JsonProperty("csn") String csn
    ) {
        this.id = id;
        this.realId = realId != null ? realId : 0L;
        this.bin = bin;
        this.lastFour = lastFour;
        this.kid = kid;
        this.hash = hash;
        this.secureData = secureData;
        this.token = token;
        this.startDate = startDate;
        this.endDate = endDate;
        this.cardHolder = cardHolder;
        this.cardProduct = cardProduct;
        this.account = account;
        this.accounts = accounts;
        this.smart = Boolean.TRUE.equals(smart);
        this.virtual = Boolean.TRUE.equals(virtual);
        this.createdTime = createdTime;
        this.lastModified = lastModified;
        this.csn = csn;
        this.pan = pan;
        this.usageLimit = usageLimit;
    }

    /**
     * Shallow copy: secure data, accounts map, holder, product, account and usage limit are the
     * same objects as in the source card, so changes to them show in both.
     */
    public Card(Card card) {

        this.id = card.getId();
        this.realId = card.getRealId();
        this.bin = card.getBin();
        this.lastFour = card.getLastFour();
        this.kid = card.getKid();
        this.hash = card.getHash();
        this.secureData = card.getSecureData();
        this.token = card.getToken();
        this.startDate = card.getStartDate();
        this.endDate = card.getEndDate();
        this.cardHolder = card.getCardHolder();
        this.cardProduct = card.getCardProduct();
        this.account = card.getAccount();
        this.accounts = card.getAccounts();
        this.smart = card.isSmart();
        this.virtual = card.isVirtual();
        this.createdTime = card.getCreatedTime();
        this.lastModified = card.getLastModified();
        this.csn = card.getCsn();
        this.pan = card.getPan();
        this.usageLimit = card.getUsageLimit();
        this.observationState = card.getObservationState();
        // Read from the field directly because state has no getter.
        this.state = card.state;
        this.physicalState = card.getPhysicalState();
        this.virtualState = card.getVirtualState();
        this.type = card.getType();
        this.embossedAt = card.getEmbossedAt();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getObservationState() {
        return observationState;
    }

    public void setObservationState(String observationState) {
        this.observationState = observationState;
    }

    /**
     * A physical card is active only in PhysicalCardState.ACTIVE and any other card only in
     * VirtualCardState.ACTIVE; a null in the state field consulted gives false.
     */
    public boolean isActive() {
        if (isPhysical()) {
            return PhysicalCardState.ACTIVE.equals(physicalState);
        }
        return VirtualCardState.ACTIVE.equals(virtualState);
    }

    public Date getStartDate() {
        return startDate;
    }

    public PhysicalCardState getPhysicalState() {
        return physicalState;
    }

    /**
     * Does not check type, so a virtual card may hold a physical state that isActive ignores.
     */
    public void setPhysicalState(PhysicalCardState physicalState) {
        this.physicalState = physicalState;
    }

    public VirtualCardState getVirtualState() {
        return virtualState;
    }

    public void setVirtualState(VirtualCardState virtualState) {
        this.virtualState = virtualState;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setKid(String kid) {
        this.kid = kid;
    }

    public String getKid() {
        return kid;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public byte[] getSecureData() {
        return secureData;
    }

    public void setSecureData(byte[] secureData) {
        this.secureData = secureData;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public String getBin() {
        return bin;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public String getLastFour() {
        return lastFour;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public CardHolder getCardHolder() {
        return cardHolder;
    }

    public void setCardHolder(CardHolder cardHolder) {
        this.cardHolder = cardHolder;
    }

    public CardProduct getCardProduct() {
        return cardProduct;
    }

    public void setCardProduct(CardProduct cardProduct) {
        this.cardProduct = cardProduct;
    }

    public FinalAccount getAccount() {
        return account;
    }

    public void setAccount(FinalAccount account) {
        this.account = account;
    }

    public Map getAccounts() {
        return accounts;
    }

    public void setAccounts(Map accounts) {
        this.accounts = accounts;
    }

    /**
     * Derived from type alone: any card whose type is not PHYSICAL, including a null type, is
     * virtual.
     */
    public boolean isVirtual() {
        return !isPhysical();
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public boolean isSmart() {
        return smart;
    }

    public void setSmart(boolean smart) {
        this.smart = smart;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getPan() {
        return pan;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getCsn() {
        return csn;
    }

    public void setCsn(String csn) {
        this.csn = csn;
    }

    public long getRealId() {
        return realId;
    }

    public void setRealId(long realId) {
        this.realId = realId;
    }

    public UsageLimit getUsageLimit() {
        return usageLimit;
    }

    public void setUsageLimit(UsageLimit usageLimit) {
        this.usageLimit = usageLimit;
    }

    public CardType getType() {
        return type;
    }

    public void setType(CardType type) {
        this.type = type;
    }

    public Date getEmbossedAt() {
        return embossedAt;
    }

    public void setEmbossedAt(Date embossedAt) {
        this.embossedAt = embossedAt;
    }

    @Override
    public String toString() {
        // Prints the id and a masked form of bin, three dots and last four, such as 123456...7890;
        // pan is never included.
        return new ToStringBuilder(this)
                .append("id", getId())
                .append("pan",
                        getBin() + "..." + getLastFour())
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        // instanceof admits subclasses, and two cards whose ids are both null compare equal.
        if (!(other instanceof Card)) {
            return false;
        }
        Card castOther = (Card) other;
        return new EqualsBuilder().append(getId(), castOther.getId()).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to stay consistent with equals; a changed id changes the hash, so
        // set ids before storing cards in hash-based collections.
        return new HashCodeBuilder().append(getId()).toHashCode();
    }

    /**
     * Compares the constant to type, so a null type gives false instead of throwing.
     */
    public boolean isPhysical() {
        return CardType.PHYSICAL.equals(type);
    }
}
