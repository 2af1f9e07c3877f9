/*
 * Deploys only the server and network-management descriptors with Q2, from a temporary copy of
 * deploy. The server gets a free port and a 1000 ms inactivity timeout. Tests talk to it over
 * plain sockets with the jcard packager and read whatever comes back on the same channel: the 2810
 * answer, echoes and key changes the server sends on its own, or nothing at all.
 */
package org.jpos.jcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jpos.iso.BaseChannel;
import org.jpos.iso.ISOMsg;
import org.jpos.iso.packager.GenericPackager;
import org.jpos.q2.Q2;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Network management (2800) through the deployed server, Dispatcher, Incoming_800 and NetworkManagementService. */
class NetworkManagementTest {
    static Q2 q2;
    static int port;

    @BeforeAll
    static void deploy() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("jcard.port", Integer.toString(port));
        System.setProperty("jcard.netmgnt.inactivity-timeout", "1000");
        Path dir = Files.createTempDirectory("deploy");
        for (String f : new String[] { "10_server.xml", "15_network-management.xml" })
            Files.copy(Path.of("deploy", f), dir.resolve(f));
        q2 = new Q2(dir.toString());
        q2.deploy();
    }

    @AfterAll
    static void shutdown() {
        q2.shutdown();
    }

    private static BaseChannel connect(int timeout) throws Exception {
        Socket s = new Socket("localhost", port);
        // The socket timeout makes receive throw SocketTimeoutException instead of blocking, and
        // each test picks how long to wait.
        s.setSoTimeout(timeout);
        BaseChannel ch = new BaseChannel("test", new GenericPackager("jar:packager/jcard.xml"));
        ch.connect(s);
        return ch;
    }

    private static ISOMsg request(String mti, String action) {
        ISOMsg m = new ISOMsg(mti);
        m.set(11, "000000000001");
        // Field 11 is the STAN the answer echoes, and 301 in field 70 requests an echo.
        m.set(70, action);
        return m;
    }

    @Test
    void echoIsAnsweredAndIdleSenderGetsEchoed() throws Exception {
        // 30 s is longer than the service's 15 s poll, so the second receive can wait for the
        // server's echo.
        BaseChannel ch = connect(30000);
        ch.send(request("2800", "301"));
        ISOMsg r = ch.receive();
        assertEquals("2810", r.getMTI());
        assertEquals("0000", r.getString(39));
        assertEquals("000000000001", r.getString(11));

        // registered: once idle, the service sends its own echo with the next STAN (after its 15 s poll)
        ISOMsg echo = ch.receive();
        assertEquals("2800", echo.getMTI());
        assertEquals("301", echo.getString(70));
        assertEquals("000000000002", echo.getString(11));
        ch.disconnect();
    }

    @Test
    void everyLinkGetsItsKeyChangeUnderSteadyTraffic() throws Exception {
        BaseChannel[] links = { connect(5000), connect(5000) };
        boolean[] keyChange = new boolean[links.length];
        // Up to 40 rounds about 1 s apart, ending early once both links have seen a message with
        // 181 in field 70. Each round sends one echo per link and reads that link up to its 2810,
        // flagging any 181 read on the way.
        for (int i = 0; i < 40 && !(keyChange[0] && keyChange[1]); i++) {
            for (int l = 0; l < links.length; l++) {
                links[l].send(request("2800", "301"));
                for (ISOMsg r = links[l].receive(); !"2810".equals(r.getMTI()); r = links[l].receive())
                    keyChange[l] |= "181".equals(r.getString(70));
            }
            Thread.sleep(1000);
        }
        for (BaseChannel ch : links)
            ch.disconnect();
        assertTrue(keyChange[0] && keyChange[1]);
    }

    @Test
    void mtiWithoutIncomingClassGetsNoAnswer() throws Exception {
        // 2600 gets no answer, so receive times out after 2 s.
        BaseChannel ch = connect(2000);
        ch.send(request("2600", "301"));
        assertThrows(SocketTimeoutException.class, ch::receive);
        ch.disconnect();
    }
}
