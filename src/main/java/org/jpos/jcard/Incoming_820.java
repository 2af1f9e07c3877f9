/*
 * Inherits Incoming_800 unchanged, so these messages get the same reply and posting.
 */
package org.jpos.jcard;

public class Incoming_820 extends Incoming_800 {
}
