package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

/**
 * Client side of a local message protocol connection. Negotiates the
 * protocol version and passes all further messages on to RequestProcessor
 * instances.
 */

public abstract class ProtocolClient implements Runnable {
    // The protocol handler
    private LocalMessageProtocolConnection connection;

    private LocalServer owner;

    // Negotiated protocol version
    private String negotiatedVersion;

    // If a connection is still open
    private boolean running;

    // Processes the requests that arrive after the version negotiation
    private RequestProcessor processor;

    public ProtocolClient( final LocalMessageProtocolConnection connection,
            final LocalServer owner ) {
        this.connection = connection;
        this.owner = owner;
        this.negotiatedVersion = null;
    }

    /**
     * Invoked with the data of an incoming message after the version
     * negotiation.
     */

    protected abstract void onMessage( byte[] message )
            throws IOException, ParseException, MethodNotRecognizedException;

    public final LocalMessageProtocolConnection getConnection() {
        return this.connection;
    }

    /**
     * Closes all connections and notifies the owner to delete this
     * ProtocolClient. All previously acquired resources are released.
     */

    protected final synchronized void shutdown() {
        // This may run more than once. The processor is stopped and the owner notified only on the
        // first call, because both fields are then nulled.
        this.running = false;
        ConnectionHelper.closeConnection( this.connection );
        if ( this.processor != null ) {
            this.processor.stop();
            this.processor = null;
        }
        if ( this.owner != null ) {
            this.owner.removeClient( this );
            this.owner = null;
        }
    }

    /**
     * Sends a message using the LocalMessageConnection.
     */

    public final synchronized void send( byte[] data, int offset, int length )
            throws IOException {
        // The method is synchronized on this client, so concurrent sends are serialized.
        this.connection.send( data, offset, length );
    }

    /**
     * Receives messages from the connection. Answers the initial version
     * negotiation and passes all further messages on to a RequestProcessor.
     */

    public void run() {
        this.running = true;
        byte[] buffer = null;
        final LocalMessageProtocolMessage request = this.connection.newMessage( null );
        // The shared processor exists only once run has started.
        this.processor = new RequestProcessor( this );
        try {
            while ( this.running ) {
                try {
                    this.connection.receive( request );
                    // Data is copied so as not to be affected by next receive call
                    final byte[] data = new byte[ request.getLength() ];
                    System.arraycopy( request.getData(), 0, data, 0,
                            data.length );
                    // A message other than a version query gets an error and the connection stays
                    // open. A null negotiation result is still answered, then the loop ends.
                    if ( this.negotiatedVersion == null ) {
                        // Protocol not initialized yet, so only accept version query
                        String version = null;
                        try {
                            final String[] args = ProtocolMessages.parseCommonMessage( data, 0, data.length );
                            if ( args[ 0 ].equalsIgnoreCase( "ProtocolVersion" ) ) {
                                version = args[ 1 ];
                            }
                        } catch ( final IllegalArgumentException ignored ) {
                            // Do nothing (the protocol will not be initialized)
                        }
                        if ( version == null ) {
                            buffer = ProtocolMessages.buildErrorMessage( "ProtocolVersionNotNegotiated" );
                        } else {
                            // Negotiate protocol, send reply, set version index
                            this.negotiatedVersion = ProtocolMessages.negotiateVersion( version, this.owner.getVersionLabel() );
                            version = this.negotiatedVersion;
                            // The owner version is appended to the agreed one, so "1.2" and 5 give
                            // "1.2.5". A null or empty version is passed unchanged.
                            buffer = ProtocolMessages.buildVersionQuery( version == null || version.length() == 0 ? version
                                    : version + "." + Long.toString( this.owner.getVersion() ) );
                            if ( this.negotiatedVersion == null ) {
                                this.running = false;
                            }
                        }
                    } else if ( !this.processor.isBusy() ) {
                        this.processor.submit( data );
                    } else {
                        new RequestProcessor( this, data );
                    }
                    if ( buffer != null ) {
                        this.send( buffer, 0, buffer.length );
                        buffer = null; // Prevent multiple response sends to the same query
                    }
                } catch ( final IOException ignored ) {
                    // Any IOException from receive or send stops the loop, and shutdown runs in
                    // finally.
                    this.running = false;
                }
            }
        } finally {
            this.shutdown();
        }
    }
}
