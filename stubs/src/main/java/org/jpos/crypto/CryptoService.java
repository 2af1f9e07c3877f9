// Stand-in for org.jpos.crypto.CryptoService (jPOS), written from this project's callers (only the type is named).
package org.jpos.crypto;

/**
 * The class is empty here, unlike the jPOS service.
 */
public class CryptoService {
}
