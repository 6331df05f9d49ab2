package harness;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: one emulated phone. It lays out a JSR-75 root and a local-message name folder
 * under target/phones/, starts the background MIDlet in a MicroEmulator process of its own and
 * the foreground MIDlet inside the test JVM, as the README's start command does.
 */
public final class Phone {
    public static final String BG = "com.nokia.mid.appl.sa.upload.bgserver.UploadBGApp";
    public static final String FG = "com.nokia.mid.appl.sa.upload.fgclient.UploadApp";

    public final File dir;
    public final File fsRoot;
    public final File localmsg;
    private Process background;
    private Process phoneServices;
    private Process photoService;
    private java.nio.channels.FileLock portLock;
    private java.io.Writer phoneServicesIn;

    public Phone(String name) throws IOException {
        dir = new File("target/phones/" + name + "-" + System.nanoTime()).getAbsoluteFile();
        fsRoot = new File(dir, "home/.microemulator/filesystem");
        localmsg = new File(dir, "localmsg");
        for (String d : new String[] {"C:/private", "C:/predefgallery/predefphotos", "E:"})
            new File(fsRoot, d).mkdirs();
        localmsg.mkdirs();
    }

    /** The file behind a JSR-75 URL such as file:///C:/private/x.dat. */
    public File file(String url) {
        return new File(fsRoot, url.substring("file:///".length()));
    }

    /** Stores accounts before the foreground starts, as AccountStore writes accounts.dat. */
    public void storeAccounts(unnamed.ServerConfig... accounts) throws IOException {
        java.io.DataOutputStream out = new java.io.DataOutputStream(
            new java.io.FileOutputStream(file("file:///C:/private/accounts.dat")));
        out.writeInt(accounts.length);
        for (unnamed.ServerConfig a : accounts)
            a.writeTo(out);
        out.close();
    }

    /** False starts the phone without a memory card: no fileconn.dir.memorycard. */
    public boolean memoryCard = true;

    /** The JVM settings both emulator processes get. */
    public List<String> properties() {
        List<String> p = new ArrayList<String>(Arrays.asList(
            "user.home=" + new File(dir, "home"),
            "localmsg.dir=" + localmsg,
            "fileconn.dir.private=file:///C:/private/",
            "fileconn.dir.photos=file:///C:/predefgallery/predefphotos/",
            "fileconn.dir.memorycard=file:///E:/",
            "fileconn.dir.videos=file:///C:/predefgallery/predefvideos/",
            "fileconn.dir.graphics=file:///C:/predefgallery/predefgraphics/",
            "fileconn.dir.tones=file:///C:/predefgallery/predeftones/",
            "fileconn.dir.music=file:///C:/predefgallery/predefmusic/",
            "fileconn.dir.recordings=file:///C:/predefgallery/predefrecordings/",
            "fileconn.dir.themes=file:///C:/predefgallery/predefthemes/",
            "fileconn.dir.received=file:///C:/predefgallery/predefmessages/",
            "jdk.net.hosts.file=" + keys() + "/hosts",
            "javax.net.ssl.trustStore=" + keys() + "/truststore.p12",
            "javax.net.ssl.trustStorePassword=changeit",
            "java.awt.headless=true"));
        if (!memoryCard)
            p.remove("fileconn.dir.memorycard=file:///E:/");
        return p;
    }

    private File jad = new File("upload.jad").getAbsoluteFile();

    /** Both MIDlets start with upload.jad plus these lines, e.g. "ExitWhenFinished: true". */
    public void jad(String... lines) throws IOException {
        StringBuilder b = new StringBuilder(new String(Files.readAllBytes(jad.toPath()), "UTF-8"));
        for (String l : lines)
            b.append(l).append('\n');
        jad = new File(dir, "upload.jad");
        Files.write(jad.toPath(), b.toString().getBytes("UTF-8"));
    }

    private List<String> emulatorArgs(String midlet) {
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", "--propertiesjad",
            jad.getPath(), "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "standin.HttpErrorBodies"));
        args.addAll(Arrays.asList("--appclassloader", "system"));
        args.add(midlet);
        return args;
    }

    /** Starts a MIDlet in an emulator process of its own; its output goes to dir/NAME.log. */
    public Process startProcess(String midlet, String log) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String p : properties())
            cmd.add("-D" + p);
        cmd.add("-cp");
        cmd.add(new File("target/classes").getAbsolutePath() + File.pathSeparator
            + new String(Files.readAllBytes(new File("target/cp.txt").toPath())).trim());
        cmd.add("org.microemu.app.Headless");
        cmd.addAll(emulatorArgs(midlet));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true)
            .redirectOutput(new File(dir, log));
        return pb.start();
    }

    /** Starts the background MIDlet and waits until its server name is open. */
    public Process startBackground() throws Exception {
        background = startProcess(BG, "bg.log");
        waitFor(new File(localmsg, "nokia.flickrupload"), 20000);
        return background;
    }

    public void stopBackground() throws InterruptedException {
        if (background != null) {
            background.destroy();
            background.waitFor();
            new File(localmsg, "nokia.flickrupload").delete();
            background = null;
        }
    }

    /** Starts the foreground MIDlet inside this JVM (one per test class: Surefire forks per class). */
    public void startForeground() {
        for (String p : properties()) {
            int eq = p.indexOf('=');
            System.setProperty(p.substring(0, eq), p.substring(eq + 1));
        }
        List<String> args = emulatorArgs(FG);
        org.microemu.app.Headless.main(args.toArray(new String[0]));
        Screen.watchAlerts();
    }

    /** The stand-in HTTPS keys, made once by stubs/standin/make-keys.sh. */
    static synchronized File keys() {
        File dir = new File("target/keys").getAbsoluteFile();
        if (!new File(dir, "truststore.p12").exists()) {
            try {
                Process p = new ProcessBuilder("sh", "stubs/standin/make-keys.sh", dir.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("target/make-keys.log")).start();
                if (p.waitFor() != 0)
                    throw new IllegalStateException("make-keys.sh failed, see target/make-keys.log");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return dir;
    }

    private Process java(String cp, String main, String log, String... props) throws IOException {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String p : props)
            cmd.add("-D" + p);
        cmd.add("-cp");
        cmd.add(cp);
        cmd.add(main);
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(dir, log)).start();
    }

    /**
     * Starts the stand-in photo service on ports 80 and 443 (the code's metadata PUT goes to port 80).
     * A lock file lets one test run at a time hold the ports.
     */
    public void startPhotoService() throws Exception {
        File keys = keys();
        // before this JVM resolves its first name: the in-process foreground needs the stand-in hosts
        System.setProperty("jdk.net.hosts.file", keys + "/hosts");
        portLock = new java.io.RandomAccessFile(new File(System.getProperty("java.io.tmpdir"),
            "upload-standin-ports.lock"), "rw").getChannel().lock();
        photoService = java(new File("target/classes").getAbsolutePath(), "standin.PhotoService", "photo.log",
            "standin.keystore=" + keys + "/standin.p12");
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                if (!photoService.isAlive()) {   // the ports are taken by a run that holds no lock: wait
                    Thread.sleep(1000);
                    photoService = java(new File("target/classes").getAbsolutePath(), "standin.PhotoService",
                        "photo.log", "standin.keystore=" + keys + "/standin.p12");
                    throw new IOException("restarted");
                }
                if (!new String(Files.readAllBytes(new File(dir, "photo.log").toPath())).contains("photo service on"))
                    throw new IOException("not yet");
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("photo service did not start, see " + dir + "/photo.log");
                Thread.sleep(100);
            }
        }
    }

    /** Sends an admin request to the photo service (POST /_control?query), or reads GET /_state. */
    public String photoService(String query) throws IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
            "http://127.0.0.1/" + (query == null ? "_state" : "_control?" + query)).openConnection();
        if (query != null)
            c.setRequestMethod("POST");
        java.io.InputStream in = c.getInputStream();
        String body = new String(readAll(in), "UTF-8");
        in.close();
        return body;
    }

    static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        return out.toByteArray();
    }

    /** Starts the stand-in phone services (nokia.ui-status, the service registry, image processing). */
    public void startPhoneServices() throws Exception {
        String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
            + new String(Files.readAllBytes(new File("target/cp.txt").toPath())).trim();
        phoneServices = java(cp, "standin.PhoneServices", "phone-services.log",
            "localmsg.dir=" + localmsg, "standin.fsroot=" + fsRoot);
        phoneServicesIn = new java.io.OutputStreamWriter(phoneServices.getOutputStream());
        waitFor(new File(localmsg, "nokia.ui-status"), 20000);
    }

    /** A command to the phone services, e.g. "set language fi FI". */
    public void phoneServices(String command) throws IOException {
        phoneServicesIn.write(command + "\n");
        phoneServicesIn.flush();
    }

    public static void waitFor(File f, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!f.exists()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not there in time: " + f);
            Thread.sleep(50);
        }
    }

    public void close() throws Exception {
        stopBackground();
        for (Process p : new Process[] {phoneServices, photoService})
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        if (portLock != null)
            portLock.release();
    }
}
