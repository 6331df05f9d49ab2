/*
 * Checks the JSR-75 file store against a temporary directory registered as the emulator's
 * file-system root. A class-wide setup creates that root with a "C" folder, and each test builds
 * its own store by name. One test writes through a temporary ".new" name, renames and flushes,
 * then reads the value back. The other two expect IOException, one for a failed open and one for a
 * missing file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.BeforeClass;
import org.junit.Test;

/** B5: the queue's file store on the emulator's JSR-75 file system. */
public class FileConnectionAccessTest {
    static File root;

    @BeforeClass
    public static void fileSystem() throws Exception {
        root = Files.createTempDirectory("fca").toFile();
        new File(root, "C").mkdir();
        Map<String, String> settings = new HashMap<>();
        // The "fsRoot" setting points the emulator's file system at the temp directory, so
        // registration must happen before any store opens a connection.
        settings.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(settings);
    }

    @Test
    public void renamedFileIsReadAgain() throws Exception {
        FileConnectionAccess store = new FileConnectionAccess();
        store.setName("file:///C/queue.dat.new");
        DataOutputStream out = store.openOutputStream(false);
        out.writeInt(42);
        out.close();
        // Renames the store to the final name; after flush the ".new" file must no longer exist,
        // as the last assertion checks.
        store.setPath("queue.dat");
        store.flush();
        assertEquals(42, store.openInputStream().readInt());
        assertEquals(false, new File(root, "C/queue.dat.new").exists());
    }

    @Test(expected = IOException.class)
    public void failedOpenIsAnIOException() throws Exception {
        FileConnectionAccess store = new FileConnectionAccess();
        store.setName("file:///");
        store.openOutputStream(true);
    }

    @Test(expected = IOException.class)
    public void unreadableFileIsAnIOException() throws Exception {
        FileConnectionAccess store = new FileConnectionAccess();
        store.setName("file:///C/missing/queue.dat");
        // The parent folder "missing" does not exist, so seeking on the file's data input must
        // raise IOException rather than return.
        store.openDataInput().seek(4);
    }
}
