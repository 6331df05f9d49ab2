/*
 * Stands in for the other phone application that launches the upload client (for example the
 * phone's gallery "send via upload"). It connects to the client's local-message server
 * localmsg://upload.launcher (the JAD's Upload-server-name; -Dlaunch.name= to change), agrees the
 * protocol version 1.0, sends one SendParams event with a launch mode (Settings, Upload or
 * StandAlone) and the files, prints the reply, and after an OK prints every message the client
 * sends back (SetProperties with the account's public address after an upload) until it closes.
 * Plain Java SE, independent of the app's classes; uses the salib Connector stub for the transport
 * and the phone services' message writer.
 * Run: java -cp target/classes:microemu-cldc-2.0.4.jar -Dlocalmsg.dir=DIR standin.LaunchClient \
 *      Upload C:/predefgallery/predefphotos/photo1.jpg ...
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

public final class LaunchClient {
    private final LocalMessageProtocolConnection conn;
    private final LocalMessageProtocolMessage msg;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: LaunchClient Settings|Upload|StandAlone [FILE...]");
            return;
        }
        LaunchClient c = new LaunchClient(System.getProperty("launch.name", "upload.launcher"));
        String reply = c.send(args[0], Arrays.copyOfRange(args, 1, args.length));
        System.out.println("[launch] reply: " + reply);
        for (String m; "OK".equals(reply) && (m = c.next()) != null; )
            System.out.println("[launch] got: " + m);
        c.close();
        System.out.println("[launch] closed");
    }

    /** Connects and agrees the version; throws if the client is not there or refuses 1.0. */
    public LaunchClient(String name) throws IOException {
        conn = (LocalMessageProtocolConnection) salib.nokia.mid.s40.io.Connector.open("localmsg://" + name);
        msg = conn.newMessage(null);
        send(new PhoneServices.W().open("event", 14).str("name", 13, "Common").open("message", 14)
                .str("name", 13, "ProtocolVersion").str("versions", 10, "1.0").end().end().bytes());
        String reply = next();
        if (reply == null || !reply.contains("version=1.0"))
            throw new IOException("version refused: " + reply);
    }

    /** Sends SendParams and returns the reply's status (OK or Failed). */
    public String send(String mode, String[] files) throws IOException {
        PhoneServices.W w = new PhoneServices.W().open("event", 14).str("name", 13, "SendParams").u8("trans_id", 2, 1)
                .str("client_id", 10, "launcher").str("launch_mode", 10, mode);
        ByteArrayOutputStream f = new ByteArrayOutputStream(); // files: array of UTF-16 strings
        for (String s : files)
            f.write((s + "\0").getBytes(StandardCharsets.UTF_16BE));
        send(w.array("files", 11, f.toByteArray()).end().bytes());
        String reply = next();
        int at = reply == null ? -1 : reply.indexOf("status=");
        return at < 0 ? reply : reply.substring(at + 7).split(" ")[0];
    }

    /** The next message as "name=value ..." text, or null when the client closed. */
    public String next() {
        try {
            conn.receive(msg);
        } catch (IOException e) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        byte[] d = msg.getData();
        for (int p = 0, end = msg.getLength(); p < end; ) {
            int len = ((d[p] & 255) << 24) | ((d[p + 1] & 255) << 16) | ((d[p + 2] & 255) << 8) | (d[p + 3] & 255);
            p += 4;
            if (len == 0)
                continue; // end of a group
            int type = d[p] & 255, z = p + 1, stop = p + len;
            while (d[z] != 0)
                z++;
            String name = new String(d, p + 1, z - p - 1, StandardCharsets.US_ASCII);
            if (type == 14 || type == 15) { // a group: its records follow
                p = z + 1;
                continue;
            }
            String v;
            if (type == 10 || type == 12 || type == 13)
                v = new String(d, z + 1, Math.max(0, stop - z - 2), StandardCharsets.US_ASCII);
            else
                v = Long.toString(stop - z - 1 > 0 ? d[z + 1] & 255 : 0);
            sb.append(sb.length() == 0 ? "" : " ").append(name).append('=').append(v);
            p = stop;
        }
        return sb.toString();
    }

    public void close() throws IOException {
        conn.close();
    }

    private void send(byte[] b) throws IOException {
        conn.send(b, 0, b.length);
    }
}
