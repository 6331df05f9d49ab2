/*
 * Stand-in for the phone's optional "salib" Connector, which serves localmsg:// URLs for the Nokia
 * local-message API. MicroEmulator has no localmsg scheme, so this class serves it itself over
 * loopback TCP (works between two emulator JVMs):
 *   - names folder: system property localmsg.dir, else ${java.io.tmpdir}/localmsg;
 *   - "localmsg://:NAME" opens a server: ServerSocket on 127.0.0.1:0, port number written to DIR/NAME;
 *   - "localmsg://NAME" opens a client: reads DIR/NAME and connects to 127.0.0.1:port, or fails at
 *     once with ConnectionNotFoundException;
 *   - frames: 4-byte big-endian length + payload, one frame per send().
 * Any other scheme is passed to javax.microedition.io.Connector.
 */
package salib.nokia.mid.s40.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

public final class Connector {
    static final String SCHEME = "localmsg://";

    private Connector() {
    }

    public static Connection open(String url) throws IOException {
        if (isLocalMsg(url)) {
            return openLocal(url);
        }
        return javax.microedition.io.Connector.open(url);
    }

    public static Connection open(String url, int mode, boolean timeouts) throws IOException {
        if (isLocalMsg(url)) {
            return openLocal(url);
        }
        return javax.microedition.io.Connector.open(url, mode, timeouts);
    }

    private static boolean isLocalMsg(String url) {
        return url != null && url.regionMatches(true, 0, SCHEME, 0, SCHEME.length());
    }

    private static Connection openLocal(String url) throws IOException {
        String name = url.substring(SCHEME.length());
        if (name.startsWith(":")) {
            return new LocalMsgServerConnection(name.substring(1));
        }
        return openClient(name);
    }

    private static LocalMsgConnection openClient(String name) throws IOException {
        int port = readPort(new File(dir(), name));
        if (port <= 0) {
            throw new ConnectionNotFoundException("localmsg: no server named " + name);
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 2000);
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw new ConnectionNotFoundException("localmsg: server " + name + " not reachable ("
                    + e + ")");
        }
        return new LocalMsgConnection(s);
    }

    /** The names folder (created on demand by the server). */
    static File dir() {
        return new File(System.getProperty("localmsg.dir", System.getProperty("java.io.tmpdir") + "/localmsg"));
    }

    /** Port stored in the file, or -1 when the file is missing or unreadable. */
    static int readPort(File f) {
        if (!f.isFile()) {
            return -1;
        }
        try {
            return Integer.parseInt(new String(readAll(f), "US-ASCII").trim());
        } catch (Exception e) {
            return -1;
        }
    }

    static byte[] readAll(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            byte[] buf = new byte[(int) f.length()];
            int n = 0;
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
            return buf;
        } finally {
            in.close();
        }
    }

    /** Writes via a temporary file and a rename, so readers never see a half-written file. */
    static void writeFile(File f, byte[] data) throws IOException {
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp" + System.identityHashCode(data));
        OutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) {
                tmp.delete();
                throw new IOException("localmsg: cannot write " + f);
            }
        }
    }
}
