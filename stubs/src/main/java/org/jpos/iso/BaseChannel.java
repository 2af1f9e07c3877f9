// Stand-in for org.jpos.iso.BaseChannel (jPOS), written from this project's callers.
package org.jpos.iso;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * TCP channel used by both ends (QServer per accepted socket, QMUX towards the server).
 * Framing: each message is one XML document (see GenericPackager) preceded by its
 * length in bytes as a 4-byte big-endian int.
 */
public class BaseChannel implements ISOChannel {
    private final String name;
    private final ISOPackager packager;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public BaseChannel(String name, ISOPackager packager) {
        this.name = name;
        this.packager = packager;
    }
    public void connect(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }
    public String getName() {
        return name;
    }
    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }
    public void send(ISOMsg m) throws IOException, ISOException {
        if (!isConnected())
            throw new IOException(name + " not connected");
        byte[] b = packager.pack(m);
        synchronized (this) {
            out.writeInt(b.length);
            out.write(b);
            out.flush();
        }
    }
    /** Blocks for the next message; its source is this channel. */
    public ISOMsg receive() throws IOException, ISOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        ISOMsg m = new ISOMsg();
        packager.unpack(m, b);
        m.setSource(this);
        return m;
    }
    public void disconnect() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) { }
    }
    public String toString() {
        return name;
    }
}
