// Stand-in for org.jpos.security.SKDMethod (jPOS), written from this project's callers.
package org.jpos.security;

/** Session key derivation: VSDC uses the ICC master key itself; MCHIP and EMV_CSKD derive from the ATC (and UN). */
public enum SKDMethod { VSDC, MCHIP, EMV_CSKD }
