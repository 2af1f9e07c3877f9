package org.jpos.ee;

/**
 * States a physical card can be recorded in.
 */
public enum PhysicalCardState {
    CREATED,
    ACTIVE,
    SUSPENDED,
    BLOCKED,
    EMBOSSED,
    LOST,
    STOLEN,
    RE_EMBOSSED
}
