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

    /** The JVM settings both emulator processes get. */
    public List<String> properties() {
        return Arrays.asList(
            "user.home=" + new File(dir, "home"),
            "localmsg.dir=" + localmsg,
            "fileconn.dir.private=file:///C:/private/",
            "fileconn.dir.photos=file:///C:/predefgallery/predefphotos/",
            "fileconn.dir.memorycard=file:///E:/",
            "java.awt.headless=true");
    }

    private static List<String> emulatorArgs(String midlet, boolean inProcess) {
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", "--propertiesjad",
            new File("upload.jad").getAbsolutePath(), "--impl", "org.microemu.cldc.file.FileSystem"));
        if (inProcess)
            args.addAll(Arrays.asList("--appclassloader", "system"));
        else
            args.addAll(Arrays.asList("--appclasspath", new File("target/classes").getAbsolutePath()));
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
        cmd.add(new String(Files.readAllBytes(new File("target/cp.txt").toPath())).trim());
        cmd.add("org.microemu.app.Headless");
        cmd.addAll(emulatorArgs(midlet, false));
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
        List<String> args = emulatorArgs(FG, true);
        org.microemu.app.Headless.main(args.toArray(new String[0]));
    }

    public static void waitFor(File f, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!f.exists()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("not there in time: " + f);
            Thread.sleep(50);
        }
    }

    public void close() throws InterruptedException {
        stopBackground();
    }
}
