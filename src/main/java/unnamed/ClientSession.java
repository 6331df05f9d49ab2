/*
 * Runs one connection's request loop: the first accepted message must negotiate a protocol
 * version, and only then are messages passed to the subclass's handleRequest. VersionMessages
 * builds the replies and error messages, which go back on the same connection; a null response
 * sends nothing. Finding no common version, an unrecognized method or a message data error closes
 * the connection after the reply, and any I/O failure ends the loop. However the loop ends, the
 * session removes itself from its LocalMessageServer and then calls onFinished.
 */
package unnamed;

import java.io.IOException;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

/**
 * Serves the requests that arrive over a single connection. The protocol
 * version is negotiated first, after which requests are handled and
 * replied to.
 * 
 * @see LocalMessageProtocolConnection
 */
public abstract class ClientSession implements Runnable {

    // the connection used in sending the response
    private final LocalMessageProtocolConnection connection;

    // the owner, used in cleaning up sessions
    private final LocalMessageServer registry;

    // the negotiated version, or null if not negotiated
    private String negotiatedProtocol;

    // is version negotiation done
    private boolean ready;

    /**
     * Creates a session for servicing requests.
     * 
     * @param connection is the connection used in sending the request
     * @param registry is the owner of this session instance
     */
    public ClientSession(final LocalMessageProtocolConnection connection,
            final LocalMessageServer registry) {
        this.connection = connection; 
        this.registry = registry;
        negotiatedProtocol = null;
        ready = false;
    }

    /**
     * Gets the connection to use in replying to the request.
     * 
     * @return the connection where the request can be replied at
     */
    public final LocalMessageProtocolConnection getConnection() {
        return connection;
    }

    /**
     * Service a request that has come in over the connection.
     * 
     * @param message
     *            the request message data
     * @return a response after servicing the method call, or null for no response
     */
    protected abstract byte[] handleRequest(LocalMessageProtocolMessage message);

    /**
     * Callback method called when servicing the request is finished.
     */
    protected void onFinished() {
    }

    public void run() {
        boolean cont = true;
        // close is only ever set to true, so once an error reply is prepared, the connection
        // closes right after that reply is sent.
        boolean close = false;
        byte[] response = null;
        // One message object is reused for every receive, so its data is only valid until the next
        // iteration.
        LocalMessageProtocolMessage msg = connection.newMessage(null);
        try {

            // listen for requests until closed...
            while (cont) {
                try {
                    connection.receive(msg);

                    // the protocol version needs to be negotiated before using the session
                    if (negotiatedProtocol == null) {
                        String clientSupportedVersions = null;
                        try {
                            final String[] parsed = VersionMessages.parseCommonMessage(msg.getData(), 0, msg.getLength());
                            // Only a "ProtocolVersion" message counts. Any other message, or a
                            // parse error, gets a ProtocolVersionNotNegotiated reply, but the
                            // session stays open and the next message is again treated as a
                            // negotiation attempt.
                            if (parsed[0].equalsIgnoreCase("ProtocolVersion")) {
                                clientSupportedVersions = parsed[1];
                            }
                        } catch (IllegalArgumentException e) {
                            Log.logError("Error reading ProtocolVersion negotiation request", e);
                        }
                        if (clientSupportedVersions == null) {
                            response = VersionMessages.createCommonErrorMessage("ProtocolVersionNotNegotiated");
                        } else {
                            negotiatedProtocol = VersionMessages.findCommonVersion(clientSupportedVersions, registry
                                    .getDescription());
                            final String version = negotiatedProtocol;
                            // The server version is appended to the agreed version, so "1.2" with
                            // server version 5 gives "1.2.5". A null or empty result is passed on
                            // unchanged.
                            final String versionString = (version == null || version.length() == 0 ? 
                                    version : version + "." + Long.toString(registry.getServerVersion())); //$NON-NLS-1$
                            response = VersionMessages.buildVersionRequest(versionString);
                            // no common version: close the session after replying
                            if (negotiatedProtocol == null) {
                                close = true;
                            }
                        }
                    } else {
                        boolean dataError = false;
                        try {
                            // lets the exceptions of the handler be caught below
                            if (false) {
                                throw (MethodNotRecognizedException) null;
                            }
                            if (false) {
                                throw (IOException) null;
                            }
                            if (false) {
                                throw (MessageException) null;
                            }
                            response = handleRequest(msg);
                        } catch (MethodNotRecognizedException e) {
                            // An unrecognized method is answered, and then the session closes, as
                            // it does after a data error.
                            Log.logError("Method not recognized");
                            response = VersionMessages.createCommonErrorMessage("MethodNotRecognized");
                            close = true;
                        } catch (IOException e) {
                            Log.logError("Error handling request", e);
                            dataError = true;
                        } catch (MessageException e) {
                            Log.logError("Error handling request", e);
                            dataError = true;
                        }
                        if (dataError) {
                            // We can not be sure that the session message parsing works anymore
                            response = VersionMessages.createCommonErrorMessage("MessageDataError");
                            close = true;
                        }
                    }
                    if (response != null) {

                        // send the response if set
                        connection.send(response, 0, response.length);
                        // Cleared after sending, so a later iteration that produces no response
                        // does not send this one again.
                        response = null;
                    }
                    if (close) {

                        // close the connection and stop listening
                        connection.close();
                        cont = false;
                    }
                } catch (IOException e) {

                    // an unhandled exception passed by the stream, but nothing can
                    // currently be reported to the client
                    Log.logError("Error handling request", e);
                    // Errors from receive, send or close end the loop without a reply; the finally
                    // block still runs the cleanup.
                    cont = false;
                }
            }
        } finally {
            // clean up within the registry object
            registry.removeSession(this);
            // Runs after the session has left the registry, also when a runtime exception leaves
            // run, because only IOException is caught inside the loop.
            onFinished();
        }
    }
}
