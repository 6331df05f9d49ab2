/*
 * Part of the stand-in for the phone's Nokia local-message API: one end of a localmsg connection,
 * a loopback TCP socket carrying frames of 4-byte big-endian length + payload.
 */
package salib.nokia.mid.s40.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

final class LocalMsgConnection implements LocalMessageProtocolConnection {
    private static final int MAX_FRAME = 64 * 1024 * 1024;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final Object sendLock = new Object();
    private final Object receiveLock = new Object();
    private volatile boolean closed;

    LocalMsgConnection(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    public void send(byte[] data, int offset, int length) throws IOException {
        if (closed) {
            throw new IOException("localmsg: connection closed");
        }
        byte[] frame = new byte[4 + length];
        frame[0] = (byte) (length >>> 24);
        frame[1] = (byte) (length >>> 16);
        frame[2] = (byte) (length >>> 8);
        frame[3] = (byte) length;
        System.arraycopy(data, offset, frame, 4, length);
        synchronized (sendLock) {
            out.write(frame);
            out.flush();
        }
    }

    public LocalMessageProtocolMessage newMessage(byte[] buf) {
        return new LocalMsgMessage(buf);
    }

    public void receive(LocalMessageProtocolMessage m) throws IOException {
        synchronized (receiveLock) {
            if (closed) {
                throw new IOException("localmsg: connection closed");
            }
            int len = in.readInt(); // EOFException when the peer closes
            if (len < 0 || len > MAX_FRAME) {
                close();
                throw new IOException("localmsg: bad frame length " + len);
            }
            byte[] buf = new byte[len]; // fresh array: earlier getData() results stay intact
            in.readFully(buf);
            ((LocalMsgMessage) m).set(buf, len);
        }
    }

    /** Also makes a receive() blocked in another thread throw IOException. */
    public void close() throws IOException {
        closed = true;
        socket.close();
    }
}
