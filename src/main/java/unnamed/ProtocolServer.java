package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

/**
 * Serves one local message protocol connection: negotiates the protocol
 * version and passes all further messages to processMessage, sending back
 * the returned responses.
 */

public abstract class ProtocolServer implements Runnable {
    // Protocol handler
    private LocalMessageProtocolConnection connection;

    private LocalMessageServer server;

    private boolean closed;

    // Protocol version
    private String protocolVersion;

    public ProtocolServer( final LocalMessageProtocolConnection connection,
            final LocalMessageServer server ) {
        this.connection = connection;
        this.server = server;
        this.protocolVersion = null;
        this.closed = false;
    }

    public final LocalMessageProtocolConnection getConnection() {
        return this.connection;
    }

    /**
     * Invoked from the thread for each message received after the version
     * negotiation. Returns the response data, or null if nothing is to be
     * sent back.
     */

    protected abstract byte[] processMessage(
            final LocalMessageProtocolMessage message )
            throws MethodNotRecognizedException, IOException, ParseException;

    /**
     * Closes the connection and notifies the owner to delete this
     * ProtocolServer. If this function is called multiple times, only the
     * first call has an effect.
     */

    protected void release() {
        // Both fields are nulled after use, so repeated calls do nothing. After run has closed the
        // connection itself, only the server is notified.
        if ( connection != null ) {
            ConnectionHelper.closeConnection( connection );
            connection = null;
        }
        if ( server != null ) {
            server.removeSession( this );
            server = null;
        }
    }

    /**
     * Sends the response message using the LocalMessageConnection
     */

    private synchronized void send( byte[] data, int offset, int length )
            throws IOException {
        this.connection.send( data, 0, length );
    }

    /**
     * Receives messages, answers the version negotiation and hands all
     * further messages to processMessage. Closes the connection on protocol
     * errors.
     */

    public void run() {
        boolean shouldClose = false;
        byte[] buffer = null;
        // One message object is reused for every receive. Its data is parsed before the next
        // receive overwrites it.
        final LocalMessageProtocolMessage request = this.connection.newMessage( null );
        boolean reading = true;
        try {
            while ( reading ) {
                try {
                    this.connection.receive( request );
                    // Until a version is agreed, only a "ProtocolVersion" message is accepted.
                    // Anything else gets a "ProtocolVersionNotNegotiated" error and the connection
                    // stays open for another try.
                    if ( this.protocolVersion == null ) {
                        String version = null;
                        try {
                            final String[] args = ProtocolMessages.parseCommonMessage( request.getData(), 0, request.getLength() );
                            if ( args[ 0 ].equalsIgnoreCase( "ProtocolVersion" ) ) {
                                version = args[ 1 ];
                            }
                        } catch ( final IllegalArgumentException ignored ) {
                            // Do nothing (the protocol will not be initialized)
                        }
                        if ( version == null ) {
                            buffer = ProtocolMessages.buildErrorMessage( "ProtocolVersionNotNegotiated" );
                        } else {
                            // If negotiation yields null, the reply is still sent and the
                            // connection is closed afterwards.
                            this.protocolVersion = ProtocolMessages.negotiateVersion( version, this.server.getVersionLabel() );
                            version = this.protocolVersion;
                            // The reply appends the server version to the agreed one, so "1.2" and
                            // 5 give "1.2.5". A null or empty version is passed unchanged.
                            buffer = ProtocolMessages.buildVersionQuery( version == null || version.length() == 0 ? version
                                    : version + "." + Long.toString( this.server.getServerVersion() ) );
                            if ( this.protocolVersion == null ) {
                                shouldClose = true;
                            }
                        }
                    } else {
                        // An unknown method gives "MethodNotRecognized", and an IOException or
                        // ParseException gives "MessageDataError". Both then close the connection.
                        boolean handled = false;
                        try {
                            buffer = this.processMessage( request );
                        } catch ( final MethodNotRecognizedException ignored ) {
                            buffer = ProtocolMessages.buildErrorMessage( "MethodNotRecognized" );
                            shouldClose = true;
                        } catch ( final IOException ignored ) {
                            handled = true;
                        } catch ( final ParseException ignored ) {
                            handled = true;
                        }
                        if ( handled ) {
                            buffer = ProtocolMessages.buildErrorMessage( "MessageDataError" );
                            shouldClose = true;
                        }
                    }
                    // Sending comes before closing so the peer receives the reply or error that
                    // caused the close.
                    if ( buffer != null ) {
                        this.send( buffer, 0, buffer.length );
                        buffer = null; // Prevent multiple response sends to the same query
                    }
                    if ( shouldClose ) {
                        this.connection.close();
                        this.connection = null;
                        reading = false;
                    }
                } catch ( final IOException ignored ) {
                    reading = false;
                }
            }
        } finally {
            this.release();
        }
    }
}
