/*
 * Holds the configuration of one card product as a mutable bean: channel flags, BIN values, ledger
 * accounts, load and purchase limits, CVV layout, and links to an issuer, key set, usage limit and
 * velocity profiles. It carries no persistence annotations itself. CardProductManager loads and
 * stores it through DBManager, and runs an HQL query that filters on its keySet and active
 * properties. Identity rests on the id alone, so equals and hashCode never touch the linked
 * objects, and toString adds only the name. Accessors set and return fields with no checks, so
 * rules such as a minimum load below the maximum are not enforced here.
 */
package org.jpos.ee;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.jpos.gl.FinalAccount;

public class CardProduct implements Cloneable, Serializable {

    /**
     * Boxed, so it stays null until an id is set; equals and hashCode compare this value alone.
     */
    private Long id; //entity id

    private String name;

    private String code; //code of product

    private Date endDate;

    private Date startDate;

    /**
     * CardProductManager.listAllWithKeySetAndActive needs this true and keySet non-null; a product
     * missing either is left out of that list.
     */
    private boolean active;

    /**
     * The channel flags below are primitives, so they start false and a new product allows none of
     * these channels until a setter turns them on.
     */
    private boolean atm;

    private boolean pos;

    private boolean moto;

    private boolean ecommerce;

    private boolean tips;

    private boolean anonymous;

    private Issuer issuer;

    /**
     * Created lazily by getVelocityProfiles, so it may be null until that getter or the setter
     * runs.
     */
    private List<VelocityProfile> velocityProfiles;

    /**
     * The ledger accounts are independent references, and this class requires none of them.
     */
    private FinalAccount issuedAccount;

    private FinalAccount feeAccount;
    private FinalAccount lossesAccount;

    private String externalAccount;

    private String bin;

    private String binExtended;

    private boolean extended;

    private String binVirtual;

    private String binExtendedVirtual;

    /**
     * Like the CVV fields below, this int reads 0 when never set, so 0 cannot be told apart from
     * an unset value.
     */
    private int cardNumberLength;

    private boolean smart;

    private boolean randomCardNumber;

    private String range;

    /**
     * Load limits are plain ints while the purchase and cashback limits are BigDecimal; nothing
     * here checks that min is at most max.
     */
    private int minLoadAmount;

    private int maxLoadAmount;

    private UsageLimit usageLimit;

    private String bai;

    private BigDecimal minPurchaseAmount;

    private BigDecimal authCashbackLimit;

    /**
     * Boxed Integer, so unlike the int limits it can be null.
     */
    private Integer maxRiskVisa;

    private String embossingProducer;
    
    private KeySet keySet;

    private int cvvPositionOnTrack1;

    private int cvvPositionOnTrack2;

    private int cvvLength;

    private boolean allowIntCashback;
    

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive long, so the id is boxed on assignment and can never be cleared back to
     * null through this setter.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setName(String productName) {
        this.name = productName;
    }

    public String getName() {
        return name;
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

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Issuer getIssuer() {
        return issuer;
    }

    public void setIssuer(Issuer issuer) {
        this.issuer = issuer;
    }

    public boolean isPos() {
        return pos;
    }

    public void setPos(boolean pos) {
        this.pos = pos;
    }

    public boolean isAtm() {
        return atm;
    }

    public void setAtm(boolean atm) {
        this.atm = atm;
    }

    public boolean isMoto() {
        return moto;
    }

    public void setMoto(boolean moto) {
        this.moto = moto;
    }

    public boolean isEcommerce() {
        return ecommerce;
    }

    public boolean isTips() {
        return tips;
    }

    public void setTips(boolean tips) {
        this.tips = tips;
    }

    public void setEcommerce(boolean ecommerce) {
        this.ecommerce = ecommerce;
    }


    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * Keeps the given list reference, so later changes the caller makes to that list show through
     * this product; passing null makes the next getVelocityProfiles call start a fresh empty list.
     */
    public void setVelocityProfiles(List<VelocityProfile> velocityProfiles) {
        this.velocityProfiles = velocityProfiles;
    }

    /**
     * Goes through getVelocityProfiles so adding works even when no list was ever set; duplicates
     * are not filtered.
     */
    public void addVelocityProfile(VelocityProfile profile) {
        getVelocityProfiles().add(profile);
    }

    public void setIssuedAccount(FinalAccount issuedAccount) {
        this.issuedAccount = issuedAccount;
    }

    public FinalAccount getIssuedAccount() {
        return this.issuedAccount;
    }

    public void setFeeAccount(FinalAccount feeAccount) {
        this.feeAccount = feeAccount;
    }

    public FinalAccount getFeeAccount() {
        return this.feeAccount;
    }

    /**
     * Returns the live list, not a copy, so callers can add or remove profiles directly.
     */
    public List<VelocityProfile> getVelocityProfiles() {
        if (velocityProfiles == null) {
            velocityProfiles = new ArrayList<>();
        }
        return velocityProfiles;
    }

    public int getMinLoadAmount() {
        return minLoadAmount;
    }

    public void setMinLoadAmount(int minLoadAmount) {
        this.minLoadAmount = minLoadAmount;
    }

    public int getMaxLoadAmount() {
        return maxLoadAmount;
    }

    public void setMaxLoadAmount(int maxLoadAmount) {
        this.maxLoadAmount = maxLoadAmount;
    }

    public String getExternalAccount() {
        return externalAccount;
    }

    public void setExternalAccount(String externalAccount) {
        this.externalAccount = externalAccount;
    }

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public String getBinExtended() {
        return binExtended;
    }

    public void setBinExtended(String binExtended) {
        this.binExtended = binExtended;
    }

    public boolean isExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public String getBinVirtual() {
        return binVirtual;
    }

    public void setBinVirtual(String binVirtual) {
        this.binVirtual = binVirtual;
    }

    public String getBinExtendedVirtual() {
        return binExtendedVirtual;
    }

    public void setBinExtendedVirtual(String binExtendedVirtual) {
        this.binExtendedVirtual = binExtendedVirtual;
    }

    public int getCardNumberLength() {
        return cardNumberLength;
    }

    public void setCardNumberLength(int cardNumberLength) {
        this.cardNumberLength = cardNumberLength;
    }

    public boolean isSmart() {
        return smart;
    }

    public void setSmart(boolean smart) {
        this.smart = smart;
    }

    public boolean isRandomCardNumber() {
        return randomCardNumber;
    }

    public void setRandomCardNumber(boolean randomCardNumber) {
        this.randomCardNumber = randomCardNumber;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public FinalAccount getLossesAccount() {
        return lossesAccount;
    }

    public void setLossesAccount(FinalAccount lossesAccount) {
        this.lossesAccount = lossesAccount;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }



    public String getBai() {
        return bai;
    }

    public void setBai(String bai) {
        this.bai = bai;
    }

    public BigDecimal getMinPurchaseAmount() {
        return minPurchaseAmount;
    }

    public void setMinPurchaseAmount(BigDecimal minPurchaseAmount) {
        this.minPurchaseAmount = minPurchaseAmount;
    }

    public BigDecimal getAuthCashbackLimit() {
        return authCashbackLimit;
    }

    public void setAuthCashbackLimit(BigDecimal authCashbackLimit) {
        this.authCashbackLimit = authCashbackLimit;
    }

    public UsageLimit getUsageLimit() {
        return usageLimit;
    }

    public void setUsageLimit(UsageLimit usageLimit) {
        this.usageLimit = usageLimit;
    }

    public Integer getMaxRiskVisa() {
        return maxRiskVisa;
    }

    public void setMaxRiskVisa(Integer maxRiskVisa) {
        this.maxRiskVisa = maxRiskVisa;
    }

    public String getEmbossingProducer() {
        return embossingProducer;
    }

    public void setEmbossingProducer(String embossingProducer) {
        this.embossingProducer = embossingProducer;
    }

    public KeySet getKeySet() {
        return keySet;
    }

    public void setKeySet(KeySet keySet) {
        this.keySet = keySet;
    }

    public int getCvvPositionOnTrack1() {
        return cvvPositionOnTrack1;
    }

    public void setCvvPositionOnTrack1(int cvvPositionOnTrack1) {
        this.cvvPositionOnTrack1 = cvvPositionOnTrack1;
    }

    public int getCvvPositionOnTrack2() {
        return cvvPositionOnTrack2;
    }

    public void setCvvPositionOnTrack2(int cvvPositionOnTrack2) {
        this.cvvPositionOnTrack2 = cvvPositionOnTrack2;
    }

    public int getCvvLength() {
        return cvvLength;
    }

    public void setCvvLength(int cvvLength) {
        this.cvvLength = cvvLength;
    }

    public boolean isAllowIntCashback() {
        return allowIntCashback;
    }

    public void setAllowIntCashback(boolean allowIntCashback) {
        this.allowIntCashback = allowIntCashback;
    }

    /**
     * Prints only id and name; id 7 and name Gold come out as the class name and hash followed by
     * [id=7,name=Gold].
     */
    public String toString() {
        return new ToStringBuilder(this).append("id", getId())
                .append("name", getName()).toString();
    }

    /**
     * Matches on id only, using instanceof so a subclass instance can equal a CardProduct;
     * EqualsBuilder treats two null ids as equal, so two products never given an id compare equal.
     */
    public boolean equals(Object other) {
        if (!(other instanceof CardProduct)) return false;
        CardProduct castOther = (CardProduct) other;
        return new EqualsBuilder().append(getId(), castOther.getId())
                .isEquals();
    }

    /**
     * Hashes the id only, consistent with equals, so all products with a null id share one hash.
     */
    public int hashCode() {
        return new HashCodeBuilder().append(getId()).toHashCode();
    }

}
