/*
 * Declares no members, so all behaviour comes from IncomingSupport.
 */
package org.jpos.jcard;

public class Incoming_200 extends IncomingSupport {
}
