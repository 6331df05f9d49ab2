/*
 * Stand-in for three local services of the phone firmware (Nokia S40) that the upload MIDlets talk
 * to over "localmsg://" in the Conv-BEB binary format:
 *   nokia.ui-status            (versions 1.[0-5], answers "1.5.1"): Query / ChangeNotify of phone state
 *                               (cellular_radio_mode, language);
 *   nokia.sa.service-registry  (1.0): Discovery; finds ImageProcessing and the ".reg" files that the
 *                               salib Connector stub writes for registerWithServiceRegistry();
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
import java.nio.file.Files;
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
    static final String[] KINDS = {"ui-status", "registry", "image"};
    /** Offered minors per service (major 1) and the third version digit of the answer. */
    static final int[][] MINORS = {{0, 1, 2, 3, 4, 5}, {0}, {0}};
    static final int[] MICRO = {1, 0, 0};

    private static final Map<String, String[]> values = new HashMap<>();
    private static final List<Session> sessions = new CopyOnWriteArrayList<>();
    private static final List<LocalMessageProtocolServerConnection> servers = new ArrayList<>();
    private static int scaled;

    static {
        values.put("cellular_radio_mode", new String[] {"Enabled"});
        values.put("language", new String[] {"en", "GB"});
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        for (int kind = UI; kind <= IMAGE; kind++)
            serve(kind);
        Runtime.getRuntime().addShutdownHook(new Thread(PhoneServices::stop));
        log("fsroot " + fsRoot().getAbsolutePath() + "; stdin: set PROP V1 [V2..]");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) { // at the end of stdin the services keep running
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("set") && w.length >= 3)
                set(w[1], Arrays.copyOfRange(w, 2, w.length));
            else if (w[0].length() > 0)
                log("command: set PROP V1 [V2..]");
        }
    }

    /** Opens the service's server and a thread that takes its clients. */
    private static void serve(final int kind) throws IOException {
        final LocalMessageProtocolServerConnection server = (LocalMessageProtocolServerConnection) Connector
                .open("localmsg://:" + NAMES[kind]);
        servers.add(server);
        new Thread(() -> {
            try {
                while (true) {
                    Thread t = new Thread(new Session(kind, server.acceptAndOpen()), "standin-" + KINDS[kind]);
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException e) {
                // the server is closed
            }
        }, "standin-accept-" + NAMES[kind]).start();
        log(KINDS[kind] + " service on localmsg://" + NAMES[kind]);
    }

    /** Closes the servers (which frees their names) and the open sessions. */
    private static void stop() {
        for (LocalMessageProtocolServerConnection s : servers) {
            try {
                s.close();
            } catch (IOException e) {
                // closed already
            }
        }
        for (Session s : sessions)
            s.close();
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
                s.send(statuses("ChangeNotify", prop, v));
                n++;
            } catch (IOException e) {
                s.close();
            }
        }
        log("ui-status set " + prop + " = " + Arrays.toString(v) + ", ChangeNotify to " + n);
    }

    private static String[] get(String prop) {
        synchronized (values) {
            return values.get(prop);
        }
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
                    Node event;
                    try {
                        event = Node.parse(Arrays.copyOf(m.getData(), m.getLength()));
                    } catch (RuntimeException e) {
                        log(KINDS[kind] + " bad message (" + e + "), " + m.getLength() + " bytes");
                        send(common("Error", "status", "InvalidMessage"));
                        continue;
                    }
                    send(handle(event));
                }
            } catch (IOException e) {
                // the peer closed
            } finally {
                close();
            }
        }

        byte[] handle(Node event) {
            String name = event.str("name");
            if ("Common".equalsIgnoreCase(name)) {
                Node msg = event.get("message");
                String versions = msg == null ? null : msg.str("versions");
                if (versions == null && msg != null)
                    versions = msg.str("version");
                if (msg == null || !"ProtocolVersion".equalsIgnoreCase(msg.str("name")) || versions == null) {
                    log(KINDS[kind] + " Common " + (msg == null ? "?" : msg.str("name")) + " -> Error");
                    return common("Error", "status", "InvalidMessage");
                }
                version = negotiate(versions, MINORS[kind], MICRO[kind]);
                log(KINDS[kind] + " ProtocolVersion " + versions + " -> \"" + (version == null ? "" : version) + "\"");
                return common("ProtocolVersion", "version", version == null ? "" : version);
            }
            if (version == null) {
                log(KINDS[kind] + " " + name + " before handshake -> ProtocolVersionNotNegotiated");
                return common("Error", "status", "ProtocolVersionNotNegotiated");
            }
            if (kind == UI && "Query".equalsIgnoreCase(name))
                return query(event);
            if (kind == REGISTRY && "Discovery".equalsIgnoreCase(name))
                return discovery(event);
            if (kind == IMAGE && "Scale".equalsIgnoreCase(name))
                return scale(event);
            log(KINDS[kind] + " unknown request " + name + " -> Error");
            return common("Error", "status", "UnknownMessage");
        }

        /** Query{subscriptions(15){PROP(10)=CurrentStateOnly|Enable|Disable}}. */
        byte[] query(Node event) {
            Node subs = event.get("subscriptions");
            W w = new W().open("event", 14).str("name", 13, "Query").open("statuses", 15);
            StringBuilder sb = new StringBuilder();
            for (Node p : subs == null ? new ArrayList<Node>() : subs.kids) {
                String[] v = get(p.name);
                if ("Enable".equalsIgnoreCase(p.s))
                    subscriptions.add(p.name);
                if ("Disable".equalsIgnoreCase(p.s))
                    subscriptions.remove(p.name);
                sb.append(' ').append(p.name).append('=').append(p.s).append(" -> ")
                        .append(v == null ? "(unknown)" : Arrays.toString(v));
                if (v != null)
                    status(w, p.name, v);
            }
            log("ui-status Query" + sb);
            return w.end().end().bytes();
        }

        /** Discovery{discovery_id(2), notify_support(0), service(10), protocol_versions(10), ...}. */
        byte[] discovery(Node event) {
            String service = event.str("service");
            String versions = event.str("protocol_versions");
            List<String> found = new ArrayList<>(); // provider addresses
            if ("ImageProcessing".equals(service)
                    && (versions == null || versions.equals("*") || negotiate(versions, MINORS[IMAGE], 0) != null))
                found.add("localmsg://" + NAMES[IMAGE]);
            File[] regs = localMsgDir().listFiles(); // NAME.reg: registerWithServiceRegistry() of the salib stub
            for (int i = 0; regs != null && i < regs.length && service != null; i++) {
                String n = regs[i].getName();
                if (n.endsWith(".reg") && ("\n" + read(regs[i])).contains("\nservice=" + service + "\n"))
                    found.add("localmsg://" + n.substring(0, n.length() - 4));
            }
            W w = new W().open("event", 14).str("name", 13, "Discovery").u8("discovery_id", 2,
                    (int) event.num("discovery_id"));
            if (found.isEmpty()) {
                w.str("status", 10, "NoneFound");
            } else {
                w.str("status", 10, "Ok").open("service_datas", 16);
                for (String provider : found) {
                    w.open("service_data", 14).str("service", 10, service).str("provider", 12, provider)
                            .str("metadata_encoding", 10, "").raw("metadata", 16, new byte[0]).end();
                }
                w.end();
            }
            log("registry Discovery " + service + " (" + versions + ") -> "
                    + (found.isEmpty() ? "NoneFound" : "Ok " + found.get(0)));
            return w.end().bytes();
        }

        /** Scale{trans_id(2), filename(11), limits(15){max_vres(5), max_hres(5)}, aspect(10), quality(2)}. */
        byte[] scale(Node event) {
            int id = (int) event.num("trans_id");
            String file = event.str("filename");
            Node limits = event.get("limits");
            int height = limits == null ? 0 : (int) limits.num("max_vres");
            int width = limits == null ? 0 : (int) limits.num("max_hres");
            String aspect = event.str("aspect");
            String status = "Complete";
            String out = "";
            try {
                out = scaleFile(file, width, height, aspect);
            } catch (OutOfMemoryError e) {
                status = "OutOfMemory";
            } catch (ScaleError e) {
                status = e.getMessage();
            } catch (Exception e) {
                status = "FileNotFound"; // unreadable or unwritable file
            }
            log("image Scale #" + id + " " + file + " " + width + "x" + height + " " + aspect + " -> " + status
                    + (out.length() > 0 ? " " + out : ""));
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

    /** The JSR-75 root; by default MicroEmulator's own. */
    static File fsRoot() {
        String r = System.getProperty("standin.fsroot");
        if (r == null || r.length() == 0)
            r = System.getProperty("user.home") + "/.microemulator/filesystem";
        return new File(r);
    }

    /**
     * Scales FSROOT/fn (fn = file URL without "file:///") to a JPEG in ROOT/standin_scaled (ROOT = the
     * first segment of fn) and returns the new file's name in the same form.
     */
    static String scaleFile(String fn, int maxW, int maxH, String aspect) throws Exception {
        if (fn == null || fn.length() == 0 || maxW < 1 || maxH < 1 || aspect == null)
            throw new ScaleError("InvalidParam");
        if (Arrays.asList(fn.split("/")).contains(".."))
            throw new ScaleError("InvalidParam");
        File src = new File(fsRoot(), fn);
        if (!src.isFile())
            src = new File(fsRoot(), URLDecoder.decode(fn.replace("+", "%2B"), "UTF-8"));
        if (!src.isFile())
            throw new ScaleError("FileNotFound");
        BufferedImage img = ImageIO.read(src);
        if (img == null)
            throw new ScaleError("ImageTypeNotSupported");
        int w = img.getWidth();
        int h = img.getHeight();
        double sx = (double) maxW / w;
        double sy = (double) maxH / h;
        int tw;
        int th;
        if (aspect.equalsIgnoreCase("Unlocked")) {
            tw = maxW;
            th = maxH;
        } else if (aspect.equalsIgnoreCase("LockToX")) {
            tw = maxW;
            th = (int) Math.round(h * sx);
        } else if (aspect.equalsIgnoreCase("LockToY")) {
            tw = (int) Math.round(w * sy);
            th = maxH;
        } else if (aspect.equalsIgnoreCase("FullImage")) { // fit inside the box, never enlarge
            double s = Math.min(1.0, Math.min(sx, sy));
            tw = (int) Math.round(w * s);
            th = (int) Math.round(h * s);
        } else if (aspect.equalsIgnoreCase("LockToPartialView")) { // cover the box; the client crops
            double s = Math.max(sx, sy);
            tw = (int) Math.round(w * s);
            th = (int) Math.round(h * s);
        } else {
            throw new ScaleError("InvalidParam");
        }
        tw = Math.max(1, tw);
        th = Math.max(1, th);
        BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
        dst.getGraphics().drawImage(img.getScaledInstance(tw, th, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        String dir = fn.substring(0, fn.indexOf('/') + 1) + "standin_scaled";
        new File(fsRoot(), dir).mkdirs();
        String base = src.getName().replaceAll("\\.[^.]*$", "").replaceAll("[^A-Za-z0-9._-]", "_");
        synchronized (PhoneServices.class) {
            String rel;
            File out;
            do {
                rel = dir + "/" + base + "_" + tw + "x" + th + "_" + (++scaled) + ".jpg";
                out = new File(fsRoot(), rel);
            } while (out.exists());
            if (!ImageIO.write(dst, "jpg", out))
                throw new ScaleError("ImageTypeNotSupported");
            return rel;
        }
    }

    /** The salib Connector stub's folder of names (the same rule as its Connector.dir()). */
    static File localMsgDir() {
        String d = System.getProperty("localmsg.dir");
        if (d == null || d.length() == 0)
            d = System.getenv("LOCALMSG_DIR");
        if (d == null || d.length() == 0)
            d = System.getProperty("java.io.tmpdir") + File.separator + "localmsg";
        return new File(d);
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** "1.[0-5],2.1" against the offered minors of major 1: first client entry, highest common minor. */
    static String negotiate(String list, int[] minors, int micro) {
        for (String entry : list.split(",(?![^\\[]*\\])")) {
            int dot = entry.indexOf('.');
            if (dot < 1 || !entry.substring(0, dot).trim().equals("1"))
                continue;
            String spec = entry.substring(dot + 1).replace("[", "").replace("]", "").trim();
            for (int i = minors.length - 1; i >= 0; i--) {
                for (String part : spec.split(",")) {
                    String[] r = part.trim().split("-");
                    try {
                        int lo = Integer.parseInt(r[0].trim());
                        int hi = Integer.parseInt(r[r.length - 1].trim());
                        if (minors[i] >= lo && minors[i] <= hi)
                            return "1." + minors[i] + "." + micro;
                    } catch (NumberFormatException e) {
                        // not a number: skipped
                    }
                }
            }
        }
        return null;
    }

    static byte[] common(String msg, String field, String value) {
        return new W().open("event", 14).str("name", 13, "Common").open("message", 14).str("name", 13, msg)
                .str(field, 10, value).end().end().bytes();
    }

    /** event{name(13)=NAME; statuses(15){PROP(14){...}END}END}END */
    static byte[] statuses(String name, String prop, String[] v) {
        W w = new W().open("event", 14).str("name", 13, name).open("statuses", 15);
        return status(w, prop, v).end().end().bytes();
    }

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

        private W head(String name, int type, int dataLength) {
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

        /** Inline byte array: element type 2 unless empty. */
        W raw(String name, int type, byte[] d) {
            head(name, type, d.length == 0 ? 0 : d.length + 1);
            if (d.length > 0)
                b.write(2);
            b.write(d, 0, d.length);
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

    /** Conv-BEB reader: a record and, for a group, the records in it. */
    static final class Node {
        String name;
        int type;
        String s;
        long n;
        final List<Node> kids = new ArrayList<>();

        Node get(String k) {
            for (Node c : kids) {
                if (c.name.equalsIgnoreCase(k))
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

        static Node parse(byte[] d) {
            Node root = read(d, new int[1]);
            if (root == null || root.type != 14 || !root.name.equals("event"))
                throw new IllegalStateException("no event");
            return root;
        }

        /** Returns null at an END record. Types 14/15 (and 16 whose element type is 14/15) hold children. */
        static Node read(byte[] d, int[] p) {
            int len = ((d[p[0]] & 255) << 24) | ((d[p[0] + 1] & 255) << 16) | ((d[p[0] + 2] & 255) << 8)
                    | (d[p[0] + 3] & 255);
            p[0] += 4;
            if (len == 0)
                return null;
            int stop = p[0] + len;
            if (len < 2 || stop > d.length)
                throw new IllegalStateException("bad record length " + len);
            Node e = new Node();
            e.type = d[p[0]++] & 255;
            int z = p[0];
            while (d[z] != 0)
                z++;
            e.name = new String(d, p[0], z - p[0], StandardCharsets.US_ASCII);
            p[0] = z + 1;
            int size = stop - p[0];
            boolean group = e.type == 14 || e.type == 15
                    || (e.type == 16 && size == 1 && (d[p[0]] == 14 || d[p[0]] == 15));
            if (e.type <= 9) {
                for (int i = 0; i < size && i < 8; i++)
                    e.n = (e.n << 8) | (d[p[0] + i] & 255);
            } else if (e.type == 10 || e.type == 12 || e.type == 13) {
                e.s = new String(d, p[0], Math.max(0, size - 1), StandardCharsets.US_ASCII);
            } else if (e.type == 11) {
                e.s = new String(d, p[0], Math.max(0, size - 2), StandardCharsets.UTF_16BE);
            }
            p[0] = stop;
            if (group) {
                for (Node c; (c = read(d, p)) != null; )
                    e.kids.add(c);
            }
            return e;
        }
    }
}
