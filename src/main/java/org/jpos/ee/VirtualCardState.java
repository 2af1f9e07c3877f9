package org.jpos.ee;

/** State of a virtual card; every name is also a {@link CardState}. */
public enum VirtualCardState {
    CREATED, ACTIVE, SUSPENDED, BLOCKED
}
