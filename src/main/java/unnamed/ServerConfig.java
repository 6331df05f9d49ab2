/*
 * Holds one account's settings as plain fields, copies them between instances and writes them to
 * or reads them from a data stream. matchesKey compares only revision, while equals compares every
 * field. readFrom and writeTo share one fixed field order, so a stream written by writeTo can only
 * be read back by readFrom.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * One upload account: its login and token, the service addresses it uses and
 * the image size that photos are scaled to before they are sent.
 */
public final class ServerConfig implements Persistable
{
    private int revision; // identifies the account
    private String login = null;
    private String token = null; // authentication token
    private String endpointPath = null; // service document address
    private String callbackUrl = null; // where photos are posted
    private String storagePath = null; // the account's page ("view online")
    /**
     * Carried through copyFrom, readFrom, writeTo and equals, but never read by anything else in
     * this class.
     */
    private long timestamp;
    private int imageWidth; // < 1 = original size
    private int imageHeight; // < 1 = original size

    /**
     * Gives revision 0, null strings and zero for timestamp, width and height.
     */
    public ServerConfig ()
    {
        this(0);
    }


    public ServerConfig (int revision)
    {
        this.revision = revision;
    }


    public final int getRevision ()
    {
        return revision;
    }


    public final void setRevision (int revision)
    {
        this.revision = revision;
    }


    /**
     * Copies every field, revision included, so matchesKey(src) is true afterwards. Strings are
     * shared references, which is harmless because String is immutable.
     */
    public final void copyFrom (ServerConfig src)
    {
        revision = src.revision;
        login = src.login;
        token = src.token;
        endpointPath = src.endpointPath;
        callbackUrl = src.callbackUrl;
        storagePath = src.storagePath;
        timestamp = src.timestamp;
        imageWidth = src.imageWidth;
        imageHeight = src.imageHeight;
    }


    /**
     * Tells if both objects stand for the same account.
     */
    public final boolean matchesKey (ServerConfig other)
    {
        // A null argument gives false; two objects with the same revision match even when all
        // their other fields differ.
        return other != null && other.revision == revision;
    }


    public final String getLogin ()
    {
        return login;
    }


    public final void setLogin (String login)
    {
        this.login = login;
    }


    public final String getToken ()
    {
        return token;
    }


    public final void setToken (String token)
    {
        this.token = token;
    }


    public final String getEndpointPath ()
    {
        return endpointPath;
    }


    public final void setEndpointPath (String endpointPath)
    {
        this.endpointPath = endpointPath;
    }


    public final String getCallbackUrl ()
    {
        return callbackUrl;
    }


    public final void setCallbackUrl (String callbackUrl)
    {
        this.callbackUrl = callbackUrl;
    }


    public final String getStoragePath ()
    {
        return storagePath;
    }


    public final void setStoragePath (String storagePath)
    {
        this.storagePath = storagePath;
    }


    public final long getTimestamp ()
    {
        return timestamp;
    }


    public final void setTimestamp (long ts)
    {
        this.timestamp = ts;
    }


    public final int getImageWidth ()
    {
        return imageWidth;
    }


    public final void setImageWidth (int width)
    {
        imageWidth = width;
    }


    public final int getImageHeight ()
    {
        return imageHeight;
    }


    public final void setImageHeight (int height)
    {
        imageHeight = height;
    }


    /**
     * Must read in exactly the order writeTo writes: an int, five strings through
     * SerializableUtils, a long, then two ints. Reordering either method makes the fields swap
     * values on the next load.
     */
    public final void readFrom (DataInput din) throws IOException
    {
        revision = din.readInt();
        login = SerializableUtils.readString(din);
        token = SerializableUtils.readString(din);
        endpointPath = SerializableUtils.readString(din);
        callbackUrl = SerializableUtils.readString(din);
        storagePath = SerializableUtils.readString(din);
        timestamp = din.readLong();
        imageWidth = din.readInt();
        imageHeight = din.readInt();
    }


    /**
     * The stream layout is revision, login, token, endpointPath, callbackUrl, storagePath,
     * timestamp, imageWidth, imageHeight; keep readFrom in step with any change here.
     */
    public final void writeTo (DataOutput dout) throws IOException
    {
        dout.writeInt(revision);
        SerializableUtils.writeString(login, dout);
        SerializableUtils.writeString(token, dout);
        SerializableUtils.writeString(endpointPath, dout);
        SerializableUtils.writeString(callbackUrl, dout);
        SerializableUtils.writeString(storagePath, dout);
        dout.writeLong(timestamp);
        dout.writeInt(imageWidth);
        dout.writeInt(imageHeight);
    }


    public final boolean equals (Object obj)
    {
        // Field-by-field comparison runs only when compareClasses returns 0.
        byte identity = RecordSorter.compareClasses(this, obj);
        if (identity == 0)
        {
            ServerConfig other = (ServerConfig) obj;
            return other.revision == revision
                && other.timestamp == timestamp
                && RecordSorter.equalsNullSafe(other.login, login)
                && RecordSorter.equalsNullSafe(other.token, token)
                && RecordSorter.equalsNullSafe(other.endpointPath, endpointPath)
                && RecordSorter.equalsNullSafe(other.callbackUrl, callbackUrl)
                && RecordSorter.equalsNullSafe(other.storagePath, storagePath)
                && other.imageWidth == imageWidth
                && other.imageHeight == imageHeight;
        }
        // Any non-zero result from compareClasses settles the answer through isTrue without
        // looking at fields.
        return RecordSorter.isTrue(identity);
    }
}
