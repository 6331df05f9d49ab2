/*
 * Stand-in for the phone's Nokia local-message API (one end of a local-message connection).
 * The implementation lives in salib.nokia.mid.s40.io (loopback TCP, see Connector there).
 */
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolConnection extends Connection {
    /** Sends one whole message. */
    void send(byte[] data, int offset, int length) throws IOException;

    /** Creates a message object for receive(); buf may be null. */
    LocalMessageProtocolMessage newMessage(byte[] buf);

    /**
     * Blocks until the next whole message arrives and stores it in m. Throws IOException when the
     * peer closes or when close() is called on this connection.
     */
    void receive(LocalMessageProtocolMessage m) throws IOException;
}
