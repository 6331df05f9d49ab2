package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class that helps copy data from an InputStream to an OutputStream.
 */
public final class BufferedStreamCopier
{
    private final InputStream in;
    private byte[] buf = new byte[2048];
    private int count = 0;

    BufferedStreamCopier (InputStream in)
    {
        this.in = in;
    }

    /**
     * Fill as much of the buffer as the InputStream provides.
     * 
     * @return number of bytes actually loaded into buffer
     * @throws IOException if reading the InputStream fails
     */
    public final int fill () throws IOException
    {
        count = 0;
        // loop until the buffer is full or the InputStream is
        // depleted
        while (count < buf.length)
        {
            int res = in.read(buf, count, buf.length - count);
            if (res != -1)
            {
                count += res;
            }
            else
            {
                break;
            }
        }
        return count;
    }

    /**
     * Write what is already buffered to the OutputStream, then continue
     * directly copying from InputStream to OutputStream.
     * 
     * @param out the output stream to write to
     * @param ue upload entry to report progress to, or null
     * @param listener listener notified of progress, or null
     * @throws IOException if reading from the InputStream or writing to
     * the OutputStream fails
     */
    public final void copyTo (OutputStream out, UploadEntry ue, ProgressListener listener) throws IOException
    {
        // first write what we've already buffered
        if (count > 0)
        {
            out.write(buf, 0, count);
        }
        int progress = count;
        // then copy directly
        while ((count = in.read(buf, 0, buf.length)) != -1)
        {
            out.write(buf, 0, count);
            out.flush();
            progress += count;
            if (ue != null)
            {
                ue.refreshProgress(progress);
                try
                {
                    if (listener != null)
                    {
                        listener.onProgress((byte) 3, (byte) 0, ue);
                    }
                }
                catch (Exception e)
                {
                    Log.log("[BufferedWriter.writeFile] *** WARNING ***", e); //$NON-NLS-1$
                }
                if (!ue.isDone())
                {
                    ue.reset();
                    return;
                }
            }
        }
        count = 0;
    }

    public final byte[] getBuffer ()
    {
        return buf;
    }
}
