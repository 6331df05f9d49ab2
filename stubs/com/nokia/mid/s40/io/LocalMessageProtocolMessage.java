/*
 * Stand-in for the phone's Nokia local-message API (a received message).
 * getData() may be longer than the message; only getLength() bytes are valid.
 */
package com.nokia.mid.s40.io;

public interface LocalMessageProtocolMessage {
    byte[] getData();

    int getLength();
}
