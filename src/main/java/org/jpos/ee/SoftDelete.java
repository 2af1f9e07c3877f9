package org.jpos.ee;

/** An entity that is flagged as deleted instead of being removed. */
public interface SoftDelete {
}
