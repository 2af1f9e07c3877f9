package org.jpos.ee;

/**
 * Categories a phone number can be tagged with.
 */
public enum PhoneType {
    MOBILE,

    HOME,

    WORK,

    FAX
}
