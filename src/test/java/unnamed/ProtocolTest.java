/*
 * Tests the local-message protocol pieces without a device. A fake connection records what
 * ProtocolClient sends. ProtocolMessages builds and parses a version query and rejects malformed
 * version lists. A BebWriter and BinaryXmlReader round trip reads back a byte array that is the
 * last thing in the message.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

/** B1/B2: the local-message protocol's messages, version lists and sends. */
public class ProtocolTest {

    @Test
    public void sendsTheAskedSlice() throws Exception {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The anonymous connection only captures send's slice into sent; the other members do
        // nothing, since the test never receives.
        LocalMessageProtocolConnection connection = new LocalMessageProtocolConnection() {
            public void send(byte[] data, int offset, int length) { sent.write(data, offset, length); }
            public LocalMessageProtocolMessage newMessage(byte[] buf) { return null; }
            public void receive(LocalMessageProtocolMessage m) {}
            public void close() {}
        };
        ProtocolClient client = new ProtocolClient(connection, null) {
            protected void onMessage(byte[] message) {}
        };
        // Offset 2 and length 3 of {1,2,3,4,5} must send exactly {3,4,5}, not the whole array and
        // not the first three bytes.
        client.send(new byte[] {1, 2, 3, 4, 5}, 2, 3);
        assertArrayEquals(new byte[] {3, 4, 5}, sent.toByteArray());
    }

    @Test
    public void parsesAMessageAtAnOffset() {
        byte[] message = ProtocolMessages.buildVersionQuery("1.0");
        byte[] buffer = new byte[message.length + 3];
        // Placing the message three bytes into a larger buffer checks that the parser starts at
        // the given offset and not at index 0.
        System.arraycopy(message, 0, buffer, 3, message.length);
        assertArrayEquals(new String[] {"ProtocolVersion", "1.0"},
            ProtocolMessages.parseCommonMessage(buffer, 3, message.length));
    }

    @Test
    public void badVersionListsAreInvalid() {
        // Rejected inputs are a lone number, a leading dot, and a bracketed negative part.
        assertFalse(ProtocolMessages.isValidVersionList("1"));
        assertFalse(ProtocolMessages.isValidVersionList(".1"));
        assertFalse(ProtocolMessages.isValidVersionList("1.[-3]"));
    }

    @Test
    public void readsAByteArrayEndingTheMessage() throws Exception {
        BebWriter writer = new BebWriter();
        writer.writeBytes("entry_object", new byte[] {7, 8, 9});
        BinaryXmlReader reader = new BinaryXmlReader(writer.toByteArray());
        // The array is the only element written, so it ends the data and the reader must not
        // expect anything after it.
        assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) reader.readElementByName("entry_object").getArray(2));
    }
}
