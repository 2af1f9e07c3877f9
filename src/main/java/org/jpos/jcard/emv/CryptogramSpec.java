/*
 * Describes one cryptogram scheme: its master and session key derivation, its ARPC method and its
 * data builder.
 */
package org.jpos.jcard.emv;

import org.jpos.security.ARPCMethod;
import org.jpos.security.MKDMethod;
import org.jpos.security.SKDMethod;

public interface CryptogramSpec {
    MKDMethod getMkdMethod();

    SKDMethod getSkdMethod();

    ARPCMethod getArpcMethod();

    CryptogramDataBuilder getDataBuilder();
}
