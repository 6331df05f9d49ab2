package unnamed;

import static org.junit.Assert.fail;

import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Test;
import salib.nokia.mid.s40.io.Connector;

/** The client side of the local-message channel, without an emulator. */
public class ServiceConnectionTest {

    /** A server that hangs up while the version is agreed leaves the client unconnected, so a retry connects anew. */
    @Test
    public void failedVersionTalkIsNotAConnection() throws Exception {
        System.setProperty("localmsg.dir", Files.createTempDirectory("localmsg").toString());
        LocalMessageProtocolServerConnection server =
                (LocalMessageProtocolServerConnection) Connector.open("localmsg://:hangup");
        Thread hangUp = new Thread(() -> {
            try {
                while (true)
                    server.acceptAndOpen().close();
            } catch (IOException closed) {
            }
        });
        hangUp.setDaemon(true);
        hangUp.start();
        ServiceConnection client = new ServiceConnection("localmsg://hangup", "1.0", null) {
        };
        try {
            for (int attempt = 1; attempt <= 2; attempt++) {
                try {
                    client.connect();
                    fail("connect " + attempt + " succeeded although the server hung up");
                } catch (IOException expected) {
                }
            }
        } finally {
            server.close();
        }
    }
}
