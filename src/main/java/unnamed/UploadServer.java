package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.util.Vector;

/**
 * A base class for classes implementing the server part of the Upload API.
 */
public abstract class UploadServer extends LocalMessageServer {
    /**
     * Creates a new upload server.
     *
     * @param localPart the local part to be used in the URI.
     * @param ignored not used.
     */
    public UploadServer(String localPart, long ignored) {
        // Version "1.0", at most one concurrent connection and a transaction timeout of 1; the
        // second argument is ignored.
        super(localPart, PKG_VERSION, CAPACITY, TRANSACTION_TIMEOUT);
    }

    /**
     * Invoked by the server implementation when apps send properties to the server.
     *
     * @param props the properties that the application passed in
     * @return <code>true</code> iff the properties were accepted
     */
    protected abstract boolean acceptProperties(LaunchParams props);

    /**
     * Invoked by the server implementation to send notification back to the uploader, using the properties
     * mechanism, over the first session.  There is no retry mechanism if this fails.
     *
     * @param key not used
     * @param value the value
     * @return <code>true</code> iff the operation succeeded.
     */
    public final boolean sendPropertiesNotification(String key, String value) {
        Log.debug("[UploadServer.sendPropertiesNotification] starts.");
        LocalMessageHandler conn = null;
        Vector sessions = super.getSessions();
        // Without any session nothing is sent and false is returned.
        if (sessions.size()==0) {
            Log.error("[UploadServer.sendPropertiesNotification] no sessions to notify");
            return false;
        }

        // Only the first session is notified, and there is no retry.
        conn = (LocalMessageHandler) sessions.elementAt(0);
        if (conn == null) {
          Log.debug("[UploadServer.sendPropertiesNotification] conn is NULL!");
          return(false);
        }
        // The key argument is not sent; null goes in its place and only the value is passed.
        return(conn.sendProperties(null, value));
    }

    /**
     * Creates a session handler for the given connection.
     *
     * @param connection the connection
     * @return LocalMessageHandler
     */
    public final ProtocolServer createSession(LocalMessageProtocolConnection connection) {
      // Each connection gets its own handler bound to this server.
      return new LocalMessageHandler(connection, this);
    }
    
    /**SERVER VERSION*/
    private static final String  PKG_VERSION = "1.0";
    /** Max number of concurrent connections */
    private static final int CAPACITY = 1;
    /** Transaction timeout*/
    private static final long TRANSACTION_TIMEOUT = 1;
}
