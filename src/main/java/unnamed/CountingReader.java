package unnamed;

import java.io.IOException;
import java.io.Reader;

/** Counts how many characters are read.
 */
public final class CountingReader extends Reader {
    
    /**
     * Counts characters, not bytes, despite the field name. Skipped characters count too, and an
     * end-of-stream result adds nothing.
     */
    private Reader reader;
    private long bytes;
    
    /** Count the amount of read and skipped characters in given Reader.
     *  @param reader If null, throws IAE
     */
    public CountingReader(Reader reader) {
        if(reader == null) {
            throw new IllegalArgumentException("CounterProxyReader(null)");
        }
        this.reader = reader;
        bytes = 0;
    }
    
    public final void close() throws IOException {
        reader.close();
    }
    
    public final boolean markSupported() {
        return false;
    }
    
    public final int read() throws IOException {
        int b = reader.read();
        if(b != -1) ++bytes;
        return b;
    }
    
    public final int read(char[] cbuf) throws IOException {
        int count = reader.read(cbuf);
        if(count != -1) bytes += count;
        return count;
    }
    
    public final int read(char[] cbuf, int off, int len) throws IOException {
        int count = reader.read(cbuf, off, len);
        if(count != -1) bytes += count;
        return count;
    }
    
    public final boolean ready() throws IOException {
        return reader.ready();
    }
    
    public final long skip(long n) throws IOException {
        // note: MAY return less than n
        final long skipped = reader.skip(n);
        // Adds the amount actually skipped, which may be less than n.
        bytes += skipped;
        return skipped;
    }
}
