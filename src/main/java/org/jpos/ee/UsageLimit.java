/*
 * Holds a named set of usage rules: seven UsageLimitState permissions for ecommerce, chip,
 * contactless, magnetic stripe, ATM operation, ATM withdrawal and OCT, plus MCC, TCC and country
 * allow and deny lists kept as plain strings. Jackson builds instances through the annotated
 * constructor, while the no-arg constructor and setters let other code fill an instance field by
 * field. Equality and hash code use only id, so two limits that both still have id 0 compare
 * equal.
 */
package org.jpos.ee;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UsageLimit implements Cloneable, Serializable {
  /**
   * Primitive long, so an absent id reads as 0 rather than null; equals and hashCode read only
   * this field.
   */
  private long id;
  private String name;
  private Date createdTimestamp;
  private UsageLimitState allowEcommerce;
  private UsageLimitState allowPurchaseChip;
  private UsageLimitState allowPurchaseContactless;
  private UsageLimitState allowPurchaseMagneticStripe;
  private UsageLimitState allowAtmOperation;
  private UsageLimitState allowAtmWithdrawal;
  private UsageLimitState allowOct;
  /**
   * The four list fields are stored and returned exactly as given; nothing in this class parses or
   * validates them.
   */
  private String bannedMccList;
  private String countriesWhiteList;
  private String countriesBlackList;
  private String bannedTccList;

  /**
   * Leaves every reference field null and id 0.
   */
  public UsageLimit() {
  }

  /**
   * Reads the country lists from the JSON keys bannedCountriesWhiteList and
   * bannedCountriesBlackList, which differ from the field and getter names.
   */
  @JsonCreator
  public UsageLimit(
    @JsonProperty("id") Long id,
    @JsonProperty("name") String name,
    @JsonProperty("createdTimestamp") Date createdTimestamp,
    @JsonProperty("allowEcommerce") UsageLimitState allowEcommerce,
    @JsonProperty("allowPurchaseChip") UsageLimitState allowPurchaseChip,
    @JsonProperty("allowPurchaseContactless") UsageLimitState allowPurchaseContactless,
    @JsonProperty("allowPurchaseMagneticStripe") UsageLimitState allowPurchaseMagneticStripe,
    @JsonProperty("allowAtmOperation") UsageLimitState allowAtmOperation,
    @JsonProperty("allowAtmWithdrawal") UsageLimitState allowAtmWithdrawal,
    @JsonProperty("allowOct") UsageLimitState allowOct,
    @JsonProperty("bannedMccList") String bannedMccList,
    @JsonProperty("bannedCountriesWhiteList") String countriesWhiteList,
    @JsonProperty("bannedCountriesBlackList") String countriesBlackList,
    @JsonProperty("bannedTccList") String bannedTccList
    ) {
        // Assigning a null Long straight to the long field would throw NullPointerException on
        // unboxing, so null becomes 0.
        this.id = id != null ? id : 0L;
        this.name = name;
        this.createdTimestamp = createdTimestamp;
        this.allowEcommerce = allowEcommerce;
        this.allowPurchaseChip = allowPurchaseChip;
        this.allowPurchaseContactless = allowPurchaseContactless;
        this.allowAtmOperation = allowAtmOperation;
        this.allowAtmWithdrawal = allowAtmWithdrawal;
        this.allowOct = allowOct;
        this.allowPurchaseMagneticStripe = allowPurchaseMagneticStripe;
        this.bannedMccList = bannedMccList;
        this.countriesWhiteList = countriesWhiteList;
        this.countriesBlackList = countriesBlackList;
        this.bannedTccList = bannedTccList;
    }

    public long getId() {
    return id;
  }

  /**
   * Changing id changes equals and hashCode, so an instance should not get a new id while it sits
   * in a hash-based collection.
   */
  public void setId(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Date getCreatedTimestamp() {
    return createdTimestamp;
  }

  public void setCreatedTimestamp(Date createdTimestamp) {
    this.createdTimestamp = createdTimestamp;
  }

  public UsageLimitState getAllowEcommerce() {
    return allowEcommerce;
  }

  public UsageLimitState getAllowPurchaseChip() {
    return allowPurchaseChip;
  }

  public UsageLimitState getAllowPurchaseContactless() {
    return allowPurchaseContactless;
  }

  public UsageLimitState getAllowAtmOperation() {
    return allowAtmOperation;
  }

  public void setAllowEcommerce(UsageLimitState allowEcommerce) {
    this.allowEcommerce = allowEcommerce;
  }

  public void setAllowPurchaseChip(UsageLimitState allowPurchaseChip) {
    this.allowPurchaseChip = allowPurchaseChip;
  }

  public void setAllowPurchaseContactless(UsageLimitState allowPurchaseContactless) {
    this.allowPurchaseContactless = allowPurchaseContactless;
  }

  public void setAllowAtmOperation(UsageLimitState allowAtmOperation) {
    this.allowAtmOperation = allowAtmOperation;
  }

  public UsageLimitState getAllowPurchaseMagneticStripe() {
    return allowPurchaseMagneticStripe;
  }

  public void setAllowPurchaseMagneticStripe(UsageLimitState allowPurchaseMagneticStripe) {
    this.allowPurchaseMagneticStripe = allowPurchaseMagneticStripe;
  }

  public UsageLimitState getAllowAtmWithdrawal() {
    return allowAtmWithdrawal;
  }

  public void setAllowAtmWithdrawal(UsageLimitState allowAtmWithdrawal) {
    this.allowAtmWithdrawal = allowAtmWithdrawal;
  }

  public UsageLimitState getAllowOct() {
    return allowOct;
  }

  public void setAllowOct(UsageLimitState allowOct) {
    this.allowOct = allowOct;
  }

    public String getBannedTccList() {
    return bannedTccList;
  }

  public void setBannedTccList(String bannedTccList) {
    this.bannedTccList = bannedTccList;
  }

  public String getBannedMccList() {
    return bannedMccList;
  }

  public void setBannedMccList(String bannedMccList) {
    this.bannedMccList = bannedMccList;
  }
    /**
     * Equal only when ids match, whatever the name, permissions or lists hold; null or any
     * non-UsageLimit argument fails the instanceof test and gives false.
     */
    @Override
    public boolean equals(Object other) {
        if ((this == other)) {
            return true;
        }
        if (!(other instanceof UsageLimit)) {
            return false;
        }
        UsageLimit castOther = (UsageLimit) other;
        return new EqualsBuilder()
                .append(this.getId(), castOther.getId())
                .isEquals();
    }

    /**
     * Hashes only id, matching equals so equal limits share a hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(this.getId())
                .toHashCode();
    }

    /**
     * Read from JSON under the key bannedCountriesWhiteList by the annotated constructor.
     */
    public String getCountriesWhiteList() {
      return countriesWhiteList;
    }

    public void setCountriesWhiteList(String countriesWhiteList) {
      this.countriesWhiteList = countriesWhiteList;
    }

    /**
     * Read from JSON under the key bannedCountriesBlackList by the annotated constructor.
     */
    public String getCountriesBlackList() {
      return countriesBlackList;
    }

    public void setCountriesBlackList(String countriesBlackList) {
      this.countriesBlackList = countriesBlackList;
    }
}
