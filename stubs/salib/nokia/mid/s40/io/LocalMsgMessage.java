/*
 * Part of the stand-in for the phone's Nokia local-message API: the message object handed out by
 * LocalMessageProtocolConnection.newMessage() and filled by receive().
 */
package salib.nokia.mid.s40.io;

import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

final class LocalMsgMessage implements LocalMessageProtocolMessage {
    private byte[] data;
    private int length;

    LocalMsgMessage(byte[] buf) {
        set(buf == null ? new byte[0] : buf, buf == null ? 0 : buf.length);
    }

    synchronized void set(byte[] d, int len) {
        data = d;
        length = len;
    }

    public synchronized byte[] getData() {
        return data;
    }

    public synchronized int getLength() {
        return length;
    }
}
