package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import harness.Phone;
import org.junit.After;
import org.junit.Test;

/**
 * B1/B2: the background MIDlet starts in an emulator of its own, opens nokia.flickrupload, and a
 * client agrees the protocol version with it and gets its requests answered.
 */
public class BackgroundServerTest {
    private Phone phone;

    /** The foreground's own connection class, asked to send one request and return its status. */
    static final class Client extends ServiceConnection {
        Client() {
            super("localmsg://nokia.flickrupload", "1.0", UploadKeys.uploadKeys);
        }

        String ask(String method) throws Exception {
            BebWriter writer = new BebWriter();
            long id = nextId();
            writer.beginArray("event");
            writer.writeTypedString("name", method);
            writer.writeUShort("trans_id", (int) id);
            writer.endStruct();
            BinaryXmlReader reply = request(writer.toByteArray(), id);
            assertNotNull(method + " got no reply", reply);
            return reply.readElementOfType("status", 10).getString();
        }
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void clientAgreesVersionAndGetsAnswers() throws Exception {
        phone = new Phone("bg");
        phone.startBackground();
        System.setProperty("localmsg.dir", phone.localmsg.getPath());
        Client client = new Client();
        client.connect();
        assertEquals("OK", client.ask("start_loading_entry"));
        assertEquals("OK", client.ask("stop_loading_entry"));
        client.disconnect();
    }
}
