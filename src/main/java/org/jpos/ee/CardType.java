/*
 * Tells a virtual card from a physical one; CardStateTransition stores the constant's name.
 */
package org.jpos.ee;

public enum CardType {
    VIRTUAL,
    PHYSICAL
}
