package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/** B5: the data file's seekable reader keeps the input stream contract at the end of its data. */
public class SeekableDataInputTest {

    /** A store of three bytes whose stream skips nothing past its end. */
    static final class Bytes implements DataSource {
        public void setName(String name) {}
        public int size() { return 3; }
        public SeekableDataInput openDataInput() { return null; }
        public DataInputStream openInputStream() { return new DataInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3})); }
        public DataOutputStream openOutputStream(boolean create) { return null; }
        public void delete() {}
        public void setPath(String path) {}
        public void flush() {}
    }

    @Test(timeout = 10000)
    public void seekPastTheEndReturns() throws Exception {
        SeekableDataInput in = new SeekableDataInput(new Bytes());
        in.seek(10);
        assertEquals(0, in.skip(1));
        assertEquals(-1, in.read());
    }

    @Test(timeout = 10000)
    public void readsEndWithMinusOne() throws Exception {
        SeekableDataInput in = new SeekableDataInput(new Bytes());
        byte[] buf = new byte[2];
        int total = 0;
        for (int n; (n = in.read(buf)) != -1; )
            total += n;
        assertEquals(3, total);
        assertEquals(-1, in.read());
    }
}
