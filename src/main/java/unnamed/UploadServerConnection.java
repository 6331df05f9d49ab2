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

    private String clientId = "NO CLIENT ID GIVEN";

    UploadServerConnection(LocalMessageProtocolConnection lmpc, UploadServer server) {
        super(lmpc, server);
        this.server = server;
    }


    protected final byte[] handleMessage(LocalMessageProtocolMessage m) {

        final BebReader bps =
                new BebReader(m.getData(), 0, m.getLength());
        BebWriter rps;

        bps.readElementAt("event", 14);
        String transactionName = bps.readElementNamed("name").getString();
        int transactionId = bps.readElementNamed("trans_id").getInt();
        clientId = bps.readElementNamed("client_id").getText();

        /*
         * Check the transaction name to see what we want to do.
         */


        String status = "Failed";

        if ("SendParams".equalsIgnoreCase(transactionName)) {
            final LaunchConfig lc = new LaunchConfig(bps);
            if (server.handleRequest(lc)) {
                status = "OK";
            }

        }
        else {
            status = "Failed";
        }

        // write response
        rps = new BebWriter();
        VersionMessages.writeEventHeader(rps, "SendParams", clientId, new Integer(transactionId));
        rps.writeStringValue("status", status);
        rps.endStruct();

        return rps.toByteArray();
    }

    protected final boolean sendPropertiesNotification(String priv, String pub) {
        if (pub == null) {
            Log.error("[UploadServerConnection.sendPropertiesNotification] null public URI");
            return false;
        }
        final BebWriter rps = new BebWriter();
        try {

            VersionMessages.writeEventHeader(rps, "SetProperties", clientId, null);
            rps.beginGroup("properties");
            rps.writeStringValue("private_uri", priv);
            rps.writeStringValue("public_uri", pub);
            rps.endGroup();
            rps.endStruct();

            final byte[] data = rps.toByteArray();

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
