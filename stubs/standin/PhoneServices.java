/*
 * Stand-in for three local services of the phone firmware (Nokia S40) that the upload MIDlets talk
 * to over "localmsg://" in the Conv-BEB binary format:
 *   nokia.ui-status            (versions 1.[0-5]): Query / ChangeNotify of phone state
 *                               (cellular_radio_mode, language);
 *   nokia.sa.service-registry  (1.0): Discovery; finds ImageProcessing;
 *   ImageProcessing            (1.0, name nokia.imageprocessing): Scale, done with javax.imageio on
 *                               the emulator's JSR-75 folder (system property standin.fsroot).
 * Plain Java SE, independent of the app's classes; uses the salib Connector stub for the transport.
 * Run: java -cp target/classes:microemu-cldc-2.0.4.jar -Dlocalmsg.dir=DIR -Dstandin.fsroot=FSROOT \
 *      standin.PhoneServices      (the cldc jar supplies javax.microedition.io.Connection for salib)
 * stdin: "set PROP V1 [V2..]" (e.g. "set language fi FI", "set cellular_radio_mode Disabled")
 * changes a value and notifies its subscribers.
 */
package standin;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;
import com.nokia.mid.s40.io.LocalMessageProtocolServerConnection;

import salib.nokia.mid.s40.io.Connector;

public final class PhoneServices {
    static final int UI = 0;
    static final int REGISTRY = 1;
    static final int IMAGE = 2;
    static final String[] NAMES = {"nokia.ui-status", "nokia.sa.service-registry", "nokia.imageprocessing"};
    /** The highest minor version of major 1 that each service offers (it offers all below too). */
    static final int[] MAX_MINOR = {5, 0, 0};
    static final File FS_ROOT = new File(System.getProperty("standin.fsroot"));

    private static final Map<String, String[]> values = new HashMap<>();
    private static final List<Session> sessions = new CopyOnWriteArrayList<>();
    private static int scaled;

    static {
        values.put("cellular_radio_mode", new String[] {"Enabled"});
        values.put("language", new String[] {"en", "GB"});
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        for (int kind = UI; kind <= IMAGE; kind++)
            serve(kind);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) { // at the end of stdin the services keep running
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("set") && w.length >= 3)
                set(w[1], Arrays.copyOfRange(w, 2, w.length));
        }
    }

    /** Opens the service's server and a thread that takes its clients. */
    private static void serve(final int kind) throws IOException {
        final LocalMessageProtocolServerConnection server = (LocalMessageProtocolServerConnection) Connector
                .open("localmsg://:" + NAMES[kind]);
        new Thread(() -> {
            try {
                while (true) {
                    Thread t = new Thread(new Session(kind, server.acceptAndOpen()), "standin-" + NAMES[kind]);
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // the server is closed
            }
        }, "standin-accept-" + NAMES[kind]).start();
        log("service on localmsg://" + NAMES[kind]);
    }

    /** Changes a ui-status value and sends ChangeNotify to every subscriber of it. */
    private static void set(String prop, String[] v) {
        synchronized (values) {
            values.put(prop, v);
        }
        int n = 0;
        for (Session s : sessions) {
            if (!s.subscriptions.contains(prop))
                continue;
            try {
                W w = new W().open("event", 14).str("name", 13, "ChangeNotify").open("statuses", 15);
                s.send(status(w, prop, v).end().end().bytes());
                n++;
            } catch (IOException e) {
                s.close();
            }
        }
        log("ui-status set " + prop + " = " + Arrays.toString(v) + ", ChangeNotify to " + n);
    }

    static synchronized void log(String s) {
        System.out.println("[standin] " + s);
    }

    /** One client connection to one of the services. */
    static final class Session implements Runnable {
        final int kind;
        final LocalMessageProtocolConnection conn;
        final Set<String> subscriptions = Collections.synchronizedSet(new HashSet<String>());
        String version; // null until the handshake is done

        Session(int kind, LocalMessageProtocolConnection conn) {
            this.kind = kind;
            this.conn = conn;
        }

        void send(byte[] b) throws IOException {
            conn.send(b, 0, b.length);
        }

        void close() {
            sessions.remove(this);
            try {
                conn.close();
            } catch (IOException e) {
                // closed already
            }
        }

        public void run() {
            sessions.add(this);
            LocalMessageProtocolMessage m = conn.newMessage(null);
            try {
                while (true) {
                    conn.receive(m);
                    send(handle(Node.read(Arrays.copyOf(m.getData(), m.getLength()), new int[1])));
                }
            } catch (IOException e) {
                // the peer closed
            } finally {
                close();
            }
        }

        byte[] handle(Node event) {
            String name = event.str("name");
            Node msg = event.get("message");
            if ("Common".equals(name) && msg != null && "ProtocolVersion".equals(msg.str("name"))) {
                version = negotiate(msg.str("versions"), MAX_MINOR[kind]);
                return common("ProtocolVersion", "version", version == null ? "" : version);
            }
            if (version != null && kind == UI && "Query".equals(name))
                return query(event);
            if (version != null && kind == REGISTRY && "Discovery".equals(name))
                return discovery(event);
            if (version != null && kind == IMAGE && "Scale".equals(name))
                return scale(event);
            return common("Error", "status", version == null ? "ProtocolVersionNotNegotiated" : "UnknownMessage");
        }

        /** Query{subscriptions(15){PROP(10)=CurrentStateOnly|Enable}}. */
        byte[] query(Node event) {
            W w = new W().open("event", 14).str("name", 13, "Query").open("statuses", 15);
            for (Node p : event.get("subscriptions").kids) {
                String[] v;
                synchronized (values) {
                    v = values.get(p.name);
                }
                if ("Enable".equals(p.s))
                    subscriptions.add(p.name);
                if (v != null)
                    status(w, p.name, v);
            }
            return w.end().end().bytes();
        }

        /** Discovery{discovery_id(2), notify_support(0), service(10), protocol_versions(10), ...}. */
        byte[] discovery(Node event) {
            String service = event.str("service");
            W w = new W().open("event", 14).str("name", 13, "Discovery").u8("discovery_id", 2,
                    (int) event.num("discovery_id"));
            if (!"ImageProcessing".equals(service)
                    || negotiate(event.str("protocol_versions"), MAX_MINOR[IMAGE]) == null)
                return w.str("status", 10, "NoneFound").end().bytes();
            w.str("status", 10, "Ok").open("service_datas", 16).open("service_data", 14).str("service", 10, service)
                    .str("provider", 12, "localmsg://" + NAMES[IMAGE]).str("metadata_encoding", 10, "");
            return w.head("metadata", 16, 0).end().end().end().bytes();
        }

        /** Scale{trans_id(2), filename(11), limits(15){max_vres(5), max_hres(5)}, aspect(10), quality(2)}. */
        byte[] scale(Node event) {
            int id = (int) event.num("trans_id");
            String file = event.str("filename");
            Node limits = event.get("limits");
            String status = "Complete";
            String out = "";
            try {
                out = scaleFile(file, (int) limits.num("max_hres"), (int) limits.num("max_vres"), event.str("aspect"));
            } catch (OutOfMemoryError e) {
                status = "OutOfMemory";
            } catch (ScaleError e) {
                status = e.getMessage();
            } catch (Exception e) {
                status = "FileNotFound"; // unreadable or unwritable file
            }
            log("image Scale " + file + " -> " + status + " " + out);
            return new W().open("event", 14).str("name", 13, "Scale").u8("trans_id", 2, id).str("status", 10, status)
                    .wstr("filename", out).end().bytes();
        }
    }

    /** A Scale failure with the status that the reply names. */
    @SuppressWarnings("serial")
    static final class ScaleError extends Exception {
        ScaleError(String status) {
            super(status);
        }
    }

    /**
     * Scales FSROOT/fn (fn = file URL without "file:///") to a JPEG in ROOT/standin_scaled (ROOT = the
     * first segment of fn) and returns the new file's name in the same form. The aspects: FullImage fits
     * inside the box and never enlarges; LockToPartialView covers the box (the client crops).
     */
    static String scaleFile(String fn, int maxW, int maxH, String aspect) throws Exception {
        if (maxW < 1 || maxH < 1 || !aspect.matches("FullImage|LockToPartialView"))
            throw new ScaleError("InvalidParam");
        File src = new File(FS_ROOT, fn);
        if (!src.isFile())
            src = new File(FS_ROOT, URLDecoder.decode(fn.replace("+", "%2B"), "UTF-8"));
        if (!src.isFile())
            throw new ScaleError("FileNotFound");
        BufferedImage img = ImageIO.read(src);
        if (img == null)
            throw new ScaleError("ImageTypeNotSupported");
        double sx = (double) maxW / img.getWidth();
        double sy = (double) maxH / img.getHeight();
        double s = aspect.equals("FullImage") ? Math.min(1.0, Math.min(sx, sy)) : Math.max(sx, sy);
        int tw = Math.max(1, (int) Math.round(img.getWidth() * s));
        int th = Math.max(1, (int) Math.round(img.getHeight() * s));
        BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        dst.getGraphics().drawImage(img.getScaledInstance(tw, th, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        String dir = fn.substring(0, fn.indexOf('/') + 1) + "standin_scaled";
        new File(FS_ROOT, dir).mkdirs();
        String base = src.getName().replaceAll("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9._-]", "_");
        synchronized (PhoneServices.class) {
            String rel;
            File out;
            do {
                rel = dir + "/" + base + "_" + tw + "x" + th + "_" + (++scaled) + ".jpg";
                out = new File(FS_ROOT, rel);
            } while (out.exists());
            ImageIO.write(dst, "jpg", out);
            return rel;
        }
    }

    /** "1.[0-5],2.1" against the minors 0..maxMinor of major 1: the highest that the first fitting entry allows. */
    static String negotiate(String list, int maxMinor) {
        for (String entry : list.split(",(?![^\\[]*\\])")) {
            entry = entry.trim();
            if (!entry.startsWith("1."))
                continue;
            int best = -1;
            for (String part : entry.substring(2).replaceAll("[\\[\\]\\s]", "").split(",")) {
                String[] range = part.split("-");
                if (Integer.parseInt(range[0]) <= maxMinor)
                    best = Math.max(best, Math.min(maxMinor, Integer.parseInt(range[range.length - 1])));
            }
            if (best >= 0)
                return "1." + best;
        }
        return null;
    }

    static byte[] common(String msg, String field, String value) {
        return new W().open("event", 14).str("name", 13, "Common").open("message", 14).str("name", 13, msg)
                .str(field, 10, value).end().end().bytes();
    }

    /** PROP(14){language(10), country(10)} for the language, else PROP(14){value(10)...}. */
    static W status(W w, String prop, String[] v) {
        w.open(prop, 14);
        if (prop.equals("language") && v.length == 2) {
            w.str("language", 10, v[0]).str("country", 10, v[1]);
        } else {
            for (String s : v)
                w.str("value", 10, s);
        }
        return w.end();
    }

    /**
     * Conv-BEB writer. Record: int32 BE length (type + name + NUL + data), u8 type, ASCII name, NUL,
     * data; END = int32 0.
     */
    static final class W {
        private final ByteArrayOutputStream b = new ByteArrayOutputStream();

        W head(String name, int type, int dataLength) {
            int n = 1 + name.length() + 1 + dataLength;
            b.write(n >>> 24);
            b.write(n >>> 16);
            b.write(n >>> 8);
            b.write(n);
            b.write(type);
            for (int i = 0; i < name.length(); i++)
                b.write(name.charAt(i));
            b.write(0);
            return this;
        }

        /** 14 struct, 15 block: no data; 16 container array: one data byte = element type 14. */
        W open(String name, int type) {
            if (type != 16)
                return head(name, type, 0);
            head(name, 16, 1);
            b.write(14);
            return this;
        }

        W end() {
            for (int i = 0; i < 4; i++)
                b.write(0);
            return this;
        }

        /** 10, 12, 13: ASCII + NUL. */
        W str(String name, int type, String v) {
            head(name, type, v.length() + 1);
            for (int i = 0; i < v.length(); i++)
                b.write(v.charAt(i) < 128 ? v.charAt(i) : '?');
            b.write(0);
            return this;
        }

        /** 11: UTF-16BE + 2 NULs. */
        W wstr(String name, String v) {
            head(name, 11, 2 * v.length() + 2);
            for (int i = 0; i < v.length(); i++) {
                b.write(v.charAt(i) >>> 8);
                b.write(v.charAt(i));
            }
            b.write(0);
            b.write(0);
            return this;
        }

        W u8(String name, int type, int v) {
            head(name, type, 1);
            b.write(v);
            return this;
        }

        /** Inline array (16): one byte element type, then the elements' bytes. */
        W array(String name, int elementType, byte[] d) {
            head(name, 16, d.length + 1);
            b.write(elementType);
            b.write(d, 0, d.length);
            return this;
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }

    /** Conv-BEB reader: a record and, for a group (14 struct, 15 block), the records in it. */
    static final class Node {
        String name;
        int type;
        String s;
        long n;
        final List<Node> kids = new ArrayList<>();

        Node get(String k) {
            for (Node c : kids) {
                if (c.name.equals(k))
                    return c;
            }
            return null;
        }

        String str(String k) {
            Node c = get(k);
            return c == null ? null : c.s;
        }

        long num(String k) {
            Node c = get(k);
            return c == null ? 0 : c.n;
        }

        /** Returns null at an END record. */
        static Node read(byte[] d, int[] p) {
            int len = ((d[p[0]] & 255) << 24) | ((d[p[0] + 1] & 255) << 16) | ((d[p[0] + 2] & 255) << 8)
                    | (d[p[0] + 3] & 255);
            p[0] += 4;
            if (len == 0)
                return null;
            int stop = p[0] + len;
            Node e = new Node();
            e.type = d[p[0]++] & 255;
            int z = p[0];
            while (d[z] != 0)
                z++;
            e.name = new String(d, p[0], z - p[0], StandardCharsets.US_ASCII);
            p[0] = z + 1;
            int size = stop - p[0];
            if (e.type <= 9) {
                for (int i = 0; i < size && i < 8; i++)
                    e.n = (e.n << 8) | (d[p[0] + i] & 255);
            } else if (e.type == 10 || e.type == 12 || e.type == 13) {
                e.s = new String(d, p[0], Math.max(0, size - 1), StandardCharsets.US_ASCII);
            } else if (e.type == 11) {
                e.s = new String(d, p[0], Math.max(0, size - 2), StandardCharsets.UTF_16BE);
            }
            p[0] = stop;
            if (e.type == 14 || e.type == 15) {
                for (Node c; (c = read(d, p)) != null; )
                    e.kids.add(c);
            }
            return e;
        }
    }
}
