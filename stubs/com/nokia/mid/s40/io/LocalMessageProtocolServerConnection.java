/*
 * Stand-in for the phone's Nokia local-message API (the server side, "localmsg://:NAME").
 */
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolServerConnection extends Connection {
    /** Blocks until a client connects. After close() it throws IOException at once. */
    LocalMessageProtocolConnection acceptAndOpen() throws IOException;
}
