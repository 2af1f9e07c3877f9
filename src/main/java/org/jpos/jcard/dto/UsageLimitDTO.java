/*
 * Holds a card's usage limits in mutable form: seven channel permissions typed as
 * UsageLimitHelper.UsageLimitResult and four list settings kept as plain strings. Jackson builds
 * it through the annotated constructor, whose property names match the field names. The
 * no-argument constructor and setters let other code fill or change it one field at a time. It
 * overrides neither equals nor hashCode, so two instances compare by identity even when every
 * field matches.
 */
package org.jpos.jcard.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.jpos.jcard.helper.UsageLimitHelper.UsageLimitResult;

public class UsageLimitDTO {

    /**
     * Each of these seven is null when it is absent from the JSON or has not been set, so readers
     * must handle null alongside the UsageLimitResult values.
     */
    private UsageLimitResult allowEcommerce;
    private UsageLimitResult allowPurchaseChip;
    private UsageLimitResult allowPurchaseContactless;
    private UsageLimitResult allowPurchaseMagneticStripe;
    private UsageLimitResult allowAtmOperation;
    private UsageLimitResult allowAtmWithdrawal;
    private UsageLimitResult allowOct;
    /**
     * The four list settings are stored as single unparsed strings; any splitting or format
     * checking happens outside this class.
     */
    private String bannedMccList;
    private String countriesWhiteList;
    private String countriesBlackList;
    private String bannedTccList;

    /**
     * Leaves every field null until the setters run.
     */
    public UsageLimitDTO() {
    }

    @JsonCreator
    public UsageLimitDTO(@JsonProperty("allowEcommerce") UsageLimitResult allowEcommerce,
                         @JsonProperty("allowPurchaseChip") UsageLimitResult allowPurchaseChip,
                         @JsonProperty("allowPurchaseContactless") UsageLimitResult allowPurchaseContactless,
                         @JsonProperty("allowPurchaseMagneticStripe") UsageLimitResult allowPurchaseMagneticStripe,
                         @JsonProperty("allowAtmOperation") UsageLimitResult allowAtmOperation,
                         @JsonProperty("allowAtmWithdrawal") UsageLimitResult allowAtmWithdrawal,
                         @JsonProperty("allowOct") UsageLimitResult allowOct,
                         @JsonProperty("bannedMccList") String bannedMccList,
                         @JsonProperty("countriesWhiteList") String countriesWhiteList,
                         @JsonProperty("countriesBlackList") String countriesBlackList,
                         @JsonProperty("bannedTccList") String bannedTccList) {
        this.allowEcommerce = allowEcommerce;
        this.allowPurchaseChip = allowPurchaseChip;
        this.allowPurchaseContactless = allowPurchaseContactless;
        // Assignments do not follow the parameter order, since allowPurchaseMagneticStripe is set
        // after allowOct, but each parameter still lands in its same-named field, so the order has
        // no effect.
        this.allowAtmOperation = allowAtmOperation;
        this.allowAtmWithdrawal = allowAtmWithdrawal;
        this.allowOct = allowOct;
        this.allowPurchaseMagneticStripe = allowPurchaseMagneticStripe;
        this.bannedMccList = bannedMccList;
        this.countriesWhiteList = countriesWhiteList;
        this.countriesBlackList = countriesBlackList;
        this.bannedTccList = bannedTccList;
    }

    public UsageLimitResult getAllowEcommerce() {
        return allowEcommerce;
    }

    /**
     * Setters replace the value without validation and accept null.
     */
    public void setAllowEcommerce(UsageLimitResult allowEcommerce) {
        this.allowEcommerce = allowEcommerce;
    }

    public UsageLimitResult getAllowPurchaseChip() {
        return allowPurchaseChip;
    }

    public void setAllowPurchaseChip(UsageLimitResult allowPurchaseChip) {
        this.allowPurchaseChip = allowPurchaseChip;
    }

    public UsageLimitResult getAllowPurchaseContactless() {
        return allowPurchaseContactless;
    }

    public void setAllowPurchaseContactless(UsageLimitResult allowPurchaseContactless) {
        this.allowPurchaseContactless = allowPurchaseContactless;
    }

    public UsageLimitResult getAllowPurchaseMagneticStripe() {
        return allowPurchaseMagneticStripe;
    }

    public void setAllowPurchaseMagneticStripe(UsageLimitResult allowPurchaseMagneticStripe) {
        this.allowPurchaseMagneticStripe = allowPurchaseMagneticStripe;
    }

    public UsageLimitResult getAllowAtmOperation() {
        return allowAtmOperation;
    }

    public void setAllowAtmOperation(UsageLimitResult allowAtmOperation) {
        this.allowAtmOperation = allowAtmOperation;
    }

    public UsageLimitResult getAllowAtmWithdrawal() {
        return allowAtmWithdrawal;
    }

    public void setAllowAtmWithdrawal(UsageLimitResult allowAtmWithdrawal) {
        this.allowAtmWithdrawal = allowAtmWithdrawal;
    }

    public UsageLimitResult getAllowOct() {
        return allowOct;
    }

    public void setAllowOct(UsageLimitResult allowOct) {
        this.allowOct = allowOct;
    }

    public String getBannedMccList() {
        return bannedMccList;
    }

    /**
     * The string is kept exactly as passed, so what getBannedMccList returns later is whatever
     * format the caller wrote.
     */
    public void setBannedMccList(String bannedMccList) {
        this.bannedMccList = bannedMccList;
    }

    public String getCountriesWhiteList() {
        return countriesWhiteList;
    }

    public void setCountriesWhiteList(String countriesWhiteList) {
        this.countriesWhiteList = countriesWhiteList;
    }

    public String getCountriesBlackList() {
        return countriesBlackList;
    }

    public void setCountriesBlackList(String countriesBlackList) {
        this.countriesBlackList = countriesBlackList;
    }

    public String getBannedTccList() {
        return bannedTccList;
    }

    /**
     * As with the other list settings, a null or blank value is stored unchanged, and readers must
     * tell that apart from a populated list.
     */
    public void setBannedTccList(String bannedTccList) {
        this.bannedTccList = bannedTccList;
    }
}
