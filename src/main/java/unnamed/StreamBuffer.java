package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Buffered copying from an input stream, and XML parser creation.
 */
public class StreamBuffer {
    /** Read buffer (2 KB). */
    private byte[] buffer = new byte[2048];

    /**
     * Number of valid bytes in buffer. It is 0 when the buffer is empty.
     */
    private int bufferedCount = 0;

    /** Source to fill the buffer with */
    private InputStream input;

    StreamBuffer(InputStream is) {
        this.input = is;
    }

    /**
     * Read from the stream until the buffer is full or the stream ends.
     * 
     * @return Number of bytes buffered
     */
    public final int fillBuffer() throws IOException {
        // read() may return fewer bytes than asked, so the loop continues until the buffer is full
        // or the stream ends. A result below 2048 means the end was reached; an empty stream gives
        // 0.
        int n = 0;
        bufferedCount = 0;

        while (bufferedCount < buffer.length
                && (n = input.read(buffer, bufferedCount, buffer.length - bufferedCount)) != -1) {
            bufferedCount += n;
        }

        return bufferedCount;
    }

    /**
     * Writes the buffered bytes and then the rest of the input to the output stream, reporting
     * progress to the entry and the callback.
     * 
     * @param os
     *            The stream to write to
     * @param entry
     *            Entry that receives the number of bytes sent
     * @param callback
     *            Receives a progress event after each written block
     */
    public final void writeFile(OutputStream os, UploadEntry entry, EventCallback callback)
            throws IOException {
        if (os == null) {
            Log.info("[BufferedWriter.writeFile] os param is null! ABORT!");
            return;
        }
        // A null entry is only logged; copying continues without progress reports.
        if (entry == null) {
            Log.info("[BufferedWriter.writeFile] entry param is null! ABORT!");
        }

        /** Write the data buffered by fillBuffer() first */
        if (bufferedCount > 0) {
            os.write(buffer, 0, bufferedCount);
        }

        // The pre-buffered bytes count toward progress: 2048 buffered plus a 1000-byte block
        // reports 3048.
        int bytesTotal = bufferedCount;

        /** Post the remainder of the data... */
        while ((bufferedCount = input.read(buffer, 0, buffer.length)) != -1) {
            os.write(buffer, 0, bufferedCount);
            os.flush();
            bytesTotal += bufferedCount;

            if (entry != null) {
                entry.setBytesSent(bytesTotal);

                // An exception from the callback is logged and copying continues.
                try {
                    if (callback != null) {
                        callback.handle((byte) 3, (byte) 0, entry);
                    }
                } catch (Exception e) {
                    Log.info("[BufferedWriter.writeFile] *** WARNING ***", e);
                }

                // Once the entry is no longer done, it is reset and copying stops. This return
                // skips the reset below, so bufferedCount keeps the last block's size.
                if (!entry.isDone()) {
                    entry.reset();
                    return;
                }
            } // end if entry not null
        } // end while input has data

        // The loop leaves -1 here from the end-of-stream read.
        bufferedCount = 0;
    }

    /**
     * @return The read buffer
     */
    public final byte[] getBuffer() {
        return buffer;
    }

    private StreamBuffer() {
    }

    /**
     * Checks whether the SAX helper classes are available.
     */
    public static boolean isXmlSupported() {
        // A missing or unlinkable class may surface as an Error instead of ClassNotFoundException,
        // so both mean no XML support.
        try {
            Class.forName("org.xml.sax.helpers.DefaultHandler");
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Error e) {
            return false;
        }

        return true;
    }

    /**
     * Creates a parser (the platform-backed one if available, otherwise the built-in one) and
     * hands it the input; the caller's reset() runs the parse.
     * 
     * @param inReader
     *            Source of the XML data
     * @param parseHandler
     *            Handler receiving the parse events
     * @param parseListener
     *            Not used
     * @return XML Parser instance or null
     */
    public static Parser createXmlParser(Reader inReader, ElementHandler parseHandler,
            Listener parseListener) {
        Parser parser = null;

        try {
            try {
                if (isXmlSupported()) {
                	// A load or link failure falls back to the built-in parser. A failure to
                	// instantiate or cast reaches the outer catch, which returns null with no
                	// fallback.
                	parser = (Parser) Class.forName("unnamed.ConfigXmlHandler").newInstance();
                }
            } catch (ClassNotFoundException e) {
            } catch (Error e) {
            }

            if (parser == null) {
                parser = new PullXmlParser();
            }

            // The listener argument is not passed on. parse only takes the reader and handler, and
            // reset() reads them; any exception here returns null.
            parser.parse(inReader, parseHandler, null);
            return parser;
        } catch (Exception e) {
            return null;
        }
    }

} // end public class StreamBuffer
