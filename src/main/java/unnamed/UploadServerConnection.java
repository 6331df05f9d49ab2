/*
 * Serves one client of a local message connection. Each incoming message is decoded to find the
 * event name, the transaction id and the client id. A SendParams event is turned into a
 * LaunchConfig and passed to the server. The reply always reports OK or Failed. The client id from
 * the latest message is reused to push SetProperties notifications with a private and a public
 * URI. reset clears the server and the client id.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

/**
 * The individual connection to the LocalMessageProtocolConnection
 *
 */
final class UploadServerConnection extends ClientSession {

    private UploadServer server;

    /**
     * This placeholder is used until the first message supplies a real id.
     */
    private String clientId = "NO CLIENT ID GIVEN";

    UploadServerConnection(LocalMessageProtocolConnection lmpc, UploadServer server) {
        super(lmpc, server);
        this.server = server;
    }


    protected final byte[] handleMessage(LocalMessageProtocolMessage m) {

        final BebReader reader =
                new BebReader(m.getData(), 0, m.getLength());
        BebWriter writer;

        reader.readElementAt("event", 14);
        String transactionName = reader.readElementNamed("name").getString();
        int transactionId = reader.readElementNamed("trans_id").getInt();
        // The id is overwritten by every message, and later notifications are addressed with it.
        clientId = reader.readElementNamed("client_id").getText();

        /*
         * Check the transaction name to see what we want to do.
         */


        String status = "Failed";

        if ("SendParams".equalsIgnoreCase(transactionName)) {
            final LaunchConfig lc = new LaunchConfig(reader);
            // The status becomes OK only when the server accepts the configuration; anything else
            // keeps it Failed.
            if (server.handleRequest(lc)) {
                status = "OK";
            }

        }
        else {
            status = "Failed";
        }

        // write response
        writer = new BebWriter();
        // The reply is always tagged SendParams and echoes the request's transaction id, even when
        // the name was something else.
        VersionMessages.writeEventHeader(writer, "SendParams", clientId, new Integer(transactionId));
        writer.writeStringValue("status", status);
        writer.endStruct();

        return writer.toByteArray();
    }

    protected final boolean sendPropertiesNotification(String priv, String pub) {
        // A null public URI stops the notification, but the private URI is written as given.
        if (pub == null) {
            Log.error("[UploadServerConnection.sendPropertiesNotification] null public URI");
            return false;
        }
        final BebWriter writer = new BebWriter();
        try {

            VersionMessages.writeEventHeader(writer, "SetProperties", clientId, null);
            writer.beginGroup("properties");
            writer.writeStringValue("private_uri", priv);
            writer.writeStringValue("public_uri", pub);
            writer.endGroup();
            writer.endStruct();

            final byte[] data = writer.toByteArray();

            // This message is pushed directly on the connection rather than returned as a reply;
            // an IOException makes the method return false.
            getConnection().send(data, 0, data.length);
            return true;
        } catch (IOException ioex) {
            return false;
        }
    }

    protected final void reset() {
        super.reset();
        server = null;
        clientId = null;
    }
}
