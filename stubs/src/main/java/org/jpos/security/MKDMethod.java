// Stand-in for org.jpos.security.MKDMethod (jPOS), written from this project's callers.
package org.jpos.security;

/** ICC master key derivation (EMV Book 2 A1.4.1). */
public enum MKDMethod { OPTION_A }
