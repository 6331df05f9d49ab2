package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * A proxy reader that counts the total number of characters read
 * or skipped. Mark and reset are not supported.
 */
public final class CounterProxyReader extends Reader
{
    private Reader reader;
    private long charCount;

    public CounterProxyReader (Reader reader)
    {
        if (reader == null)
        {
            throw new IllegalArgumentException("CounterProxyReader(null)"); //$NON-NLS-1$
        }
        this.reader = reader;
        charCount = 0;
        return;
    }


    public final void close () throws IOException
    {
        reader.close();
    }


    public final boolean markSupported ()
    {
        // Just no mark and reset. Keep it simple.
        return false;
    }


    public final int read () throws IOException
    {
        // Read a char, and increase the count if read.
        int newRead = reader.read();
        if (newRead != -1)
        {
            charCount++;
        }
        return newRead;
    }


    public final int read (char[] arg0) throws IOException
    {
        // Read some chars, and increase the count if read.
        int chars = reader.read(arg0);
        if (chars != -1)
        {
            charCount += chars;
        }
        return chars;
    }


    public final int read (char[] arg0, int arg1, int arg2) throws IOException
    {
        // Read some chars, and increase the count if read.
        int chars = reader.read(arg0, arg1, arg2);
        if (chars != -1)
        {
            charCount += chars;
        }
        return chars;
    }


    public final boolean ready () throws IOException
    {
        // Let proxied one to handle this.
        return reader.ready();
    }


    public final long skip (long arg0) throws IOException
    {
        // Skip.
        long skipped = reader.skip(arg0);
        charCount += skipped;
        return skipped;
    }
}
