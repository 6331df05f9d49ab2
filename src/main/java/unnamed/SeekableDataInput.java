/*
 * Wraps a DataSource's input stream as both a DataInput and an InputStream that tracks how many
 * bytes it has consumed, so callers can seek to any offset. Every read adds the bytes it used to
 * position. seek moves forward by skipping. It moves backward either by resetting to the mark set
 * at offset zero on open or, if marks are unsupported, by reopening the source, and in both cases
 * then skips forward from zero. mark and reset are built on seek and record this logical offset,
 * not a mark in the underlying stream.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class SeekableDataInput extends InputStream implements DataInput {

    private final DataSource source;
    /**
     * Replaced by a fresh stream when a backward seek has to reopen the source.
     */
    private DataInputStream stream;
    /**
     * Bytes consumed from the current stream; every read path must keep it in step, or later seeks
     * land on the wrong byte.
     */
    private int position = 0;
    private int markPosition = 0;

    public SeekableDataInput(DataSource source) throws IOException {
        this.source = source;
        try {
            stream = source.openInputStream();
            if (stream.markSupported()) {
                // Marks offset zero with an unlimited read limit, so a backward seek can rewind
                // with reset instead of reopening the source.
                stream.mark(Integer.MAX_VALUE);
            }
        } catch (IOException e) {
            // The failure goes to the caller, so no object is left with a null stream.
            Log.error("[DataFileInputStream.constructor] opening DataInputStream FAILED!");
            throw e;
        }
    }

    public final void close() throws IOException {
        stream.close();
        stream = null;
    }

    public final void seek(int pos) throws IOException {
        if (pos == position) {
            return;
        }
        // A forward seek skips the gap, e.g. position 10 to pos 25 skips 15 bytes; if the stream
        // ends first, skipBytes stops short and position stays below pos without an error.
        if (pos > position) {
            skipBytes(pos - position);
            return;
        }
        if (pos < 0) {
            Log.error("[DataFileInputStream.seek] position param is negative!");
            throw new IllegalArgumentException("negative position");
        }
        // going backwards: rewind to the start of the stream, then skip forward
        if (stream.markSupported()) {
            stream.reset();
        } else {
            stream.close();
            stream = source.openInputStream();
        }
        // Both rewind branches restart at offset zero, so position is cleared before skipping
        // forward to pos.
        position = 0;
        skipBytes(pos);
    }

    public final boolean readBoolean() throws IOException {        
        boolean value = stream.readBoolean();
        position++;
        return value;
    }

    public final byte readByte() throws IOException {        
        byte value = stream.readByte();
        position++;
        return value;
    }

    public final char readChar() throws IOException {        
        char value = stream.readChar();
        position+=2;
        return value;
    }

    public final double readDouble() throws IOException {        
        double value = stream.readDouble();
        position+=8;
        return value;
    }

    public final float readFloat() throws IOException {        
        float value = stream.readFloat();
        position+=4;
        return value;
    }

    public final void readFully(byte[] b) throws IOException {        
        stream.readFully(b);
        position+=b.length;
    }

    public final void readFully(byte[] b, int off, int len) throws IOException {        
        stream.readFully(b, off, len);
        position+=len;
    }

    public final int readInt() throws IOException {        
        int value = stream.readInt();
        position+=4;
        return value;
    }

    public final long readLong() throws IOException {        
        long value = stream.readLong();
        position+=8;
        return value;
    }

    public final short readShort() throws IOException {        
        short value = stream.readShort();
        position+=2;
        return value;
    }

    public final int readUnsignedByte() throws IOException {        
        int value = stream.readUnsignedByte();
        position++;
        return value;
    }

    public final int readUnsignedShort() throws IOException {        
        int value = stream.readUnsignedShort();
        position+=2;
        return value;
    }

    public final String readUTF() throws IOException {
        final String result = stream.readUTF();
        // readUTF consumes a two-byte length and then the encoded bytes; the count comes from
        // re-encoding the string as UTF-8, e.g. "ab" advances position by 4.
        position += (2 + result.getBytes("utf-8").length);
        return result;
    }

    /**
     * Only the JDK's DataInput declares readLine (CLDC has none), and nothing calls it.
     */
    public final String readLine() throws IOException {
        throw new IOException("readLine not supported");
    }

    public final int skipBytes(int n) throws IOException {
        final int result = n;
        // Loops because skip may move fewer bytes than asked. It stops when a call skips nothing
        // and returns what was actually skipped, e.g. n=10 with 6 bytes left returns 6.
        while (n > 0) {
            final int skipped = (int)stream.skip(n);
            if (skipped <= 0) {
                break;
            }
            position += skipped;
            n -= skipped;
        }
        return result - n;
    }

    public final int available() throws IOException {
        return stream.available();
    }

    public final void mark(int readlimit) {
        // Only the logical offset is kept; readlimit is not needed because reset goes through
        // seek, which can always rewind or reopen.
        markPosition = position;
    }

    public final boolean markSupported() {
        return true;
    }

    public final int read() throws IOException {
        try {
            // readUnsignedByte advances position, and the end of stream becomes the InputStream
            // result of -1.
            return readUnsignedByte();
        } catch (EOFException e) {
            return -1;
        }
    }

    public final int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        // Clamps to available() so readFully does not wait for bytes that are not ready. When
        // none are reported it waits for one byte, and gives -1 at the end of the stream.
        if (len > stream.available()) {
            len = Math.max(stream.available(), 1);
        }
        try {
            readFully(b, off, len);
        } catch (EOFException e) {
            return -1;
        }
        // Returns the possibly clamped length, which can be less than the caller asked for.
        return len;
    }

    public final void reset() throws IOException {
        // Goes back to offset zero if mark was never called.
        seek(markPosition);
    }

    public final long skip(long bytesToSkip) throws IOException {
        return skipBytes((int)bytesToSkip); // FIXME lose precision
    }
}
