/*
 * Deploys with issuer.external-sor=true and external-sor.port set to a port where nothing listens,
 * and expects an authorization answered 9112 rather than no answer at all. external-sor.timeout is
 * set to 1000 so that the wait for the external system ends before send's 20-second limit.
 */
package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.jpos.iso.ISOMsg;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** External-SOR mode with nothing listening where MUX ds-external-sor points: no answer is host.unreachable. */
class ExternalSorUnreachableTest extends DeployedJCard {
    @BeforeAll
    static void start() throws Exception {
        System.setProperty("issuer.external-sor", "true");
        System.setProperty("external-sor.timeout", "1000");
        try (ServerSocket closed = new ServerSocket(0); ServerSocket standIn = new ServerSocket(0)) {
            System.setProperty("external-sor.port", Integer.toString(closed.getLocalPort()));
            System.setProperty("external-sor.stand-in.port", Integer.toString(standIn.getLocalPort()));
        }
        DeployedJCard.start();
    }

    @Test
    void authorizationIsAnsweredHostUnreachable() throws Exception {
        ISOMsg r = send(request("6270030000000023", "000000", "1.00"));
        assertEquals("9112", r.getString(39)); // host.unreachable in the result-code table
    }
}
