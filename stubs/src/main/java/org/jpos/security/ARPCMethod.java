// Stand-in for org.jpos.security.ARPCMethod (jPOS), written from this project's callers.
package org.jpos.security;

/** EMV Book 2 A1.3: METHOD_1 = 3DES(ARQC xor ARC), METHOD_2 = MAC(ARQC || CSU || proprietary data). */
public enum ARPCMethod { METHOD_1, METHOD_2 }
