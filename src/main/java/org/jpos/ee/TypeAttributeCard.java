/*
 * Two lowercase constants naming physical and virtual card state attributes.
 */
package org.jpos.ee;

public enum TypeAttributeCard {
    physicalState,
    virtualState
}
