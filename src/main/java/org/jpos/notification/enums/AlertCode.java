package org.jpos.notification.enums;

/** Alert codes: J03xxx raised by the transaction flows and services, J04xxx by the external SOR. */
public enum AlertCode {
    J03001, J03005, J03006, J03007, J03008, J03009, J03010, J03011, J03012, J03013, J03014, J03015,
    J03016, J03017, J03018, J03019, J03020, J03021, J03029, J03034, J03035, J03036, J03037, J03038,
    J04009
}
