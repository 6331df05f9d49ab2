/*
 * Holds one server profile, whose fields come from three sources: parsed tags through handleTag,
 * setters, and a stored record through readFrom. writeTo and readFrom form a fixed binary layout,
 * so the two must keep the same field order. equals compares all ten fields, and copyFrom copies
 * all of them, including id, into this instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class reads, handles and stores profile data.
 */
public final class ServerProfile extends ContentHandler implements Storable
{
    // profile item properties
    private int id; // integer id

    /**
     * Only handleTag, readFrom and copyFrom set this field; it has no setter or getter.
     */
    private String configureFileUrl = null;
    private String endpointPath = null;
    private String baseUrl = null;
    private String label = null;
    private String login = null;
    /**
     * Filled by the "passwd" tag, by setPasswd, or from storage.
     */
    private String passwd = null; // String or null if unknown
    private long timestamp; // timestamp
    private int imageWidth; // image width
    private int imageHeight; // image height

    public ServerProfile ()
    {
        this(0);
    }


    public ServerProfile (int id)
    {
        // Passes no tag list to ContentHandler; handleTag below is where the tag names are
        // matched.
        super(null);
        this.id = id;
    }


    public final int getId ()
    {
        return id;
    }


    /**
     * Overwrites every field with the source's values, so afterwards the two profiles compare
     * equal under equals.
     */
    public final void copyFrom (ServerProfile src)
    {
        id = src.id;
        configureFileUrl = src.configureFileUrl;
        endpointPath = src.endpointPath;
        baseUrl = src.baseUrl;
        login = src.login;
        passwd = src.passwd;
        imageWidth = src.imageWidth;
        imageHeight = src.imageHeight;
        timestamp = src.timestamp;
        timestamp = src.timestamp;
        endpointPath = src.endpointPath;
        label = src.label;
    }


    public final void setEndpointPath (String endpointPath)
    {
        this.endpointPath = endpointPath;
    }


    public final String getLabel ()
    {
        return label;
    }


    public final void setLabel (String label)
    {
        this.label = label;
    }


    public final void setLogin (String login)
    {
        this.login = login;
    }


    public final String getLogin ()
    {
        return login;
    }


    public final void setPasswd (String passwd)
    {
        this.passwd = passwd;
    }


    public final String getPasswd ()
    {
        return passwd;
    }


    /**
     * Only the four tag names matched here change state; any other tag is ignored. The label, base
     * URL, timestamp and image size are not set by parsing and must come from setters or from
     * readFrom.
     */
    public final void handleTag (String name, String value)
    {
        if (name.equals("configure_file_URL")) //$NON-NLS-1$
        {
            configureFileUrl = value;
        }
        else if (name.equals("endpoint_path")) //$NON-NLS-1$
        {
            endpointPath = value;
        }
        else if (name.equals("login")) //$NON-NLS-1$
        {
            login = value;
        }
        else if (name.equals("passwd")) //$NON-NLS-1$
        {
            passwd = value;
        }
    }


    public final void setTimestamp (long ts)
    {
        this.timestamp = ts;
    }


    public final long getTimestamp ()
    {
        return timestamp;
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
     * Reads in exactly the order writeTo writes: six strings, then the timestamp, width, height,
     * and finally id. Any change to one method must be mirrored in the other, or stored records
     * will be misread.
     */
    public final void readFrom (DataInputStream din) throws IOException
    {
        configureFileUrl = StreamUtil.readString(din);
        endpointPath = StreamUtil.readString(din);
        baseUrl = StreamUtil.readString(din);
        label = StreamUtil.readString(din);
        login = StreamUtil.readString(din);
        passwd = StreamUtil.readString(din);
        timestamp = din.readLong();
        imageWidth = din.readInt();
        imageHeight = din.readInt();
        id = din.readInt();
    }


    /**
     * The id is written last, so a record has its six strings first and its four numbers at the
     * end.
     */
    public final void writeTo (DataOutputStream dout) throws IOException
    {
        StreamUtil.writeString(configureFileUrl, dout);
        StreamUtil.writeString(endpointPath, dout);
        StreamUtil.writeString(baseUrl, dout);
        StreamUtil.writeString(label, dout);
        StreamUtil.writeString(login, dout);
        StreamUtil.writeString(passwd, dout);
        dout.writeLong(timestamp);
        dout.writeInt(imageWidth);
        dout.writeInt(imageHeight);
        dout.writeInt(id);
    }


    public final String getBaseUrl ()
    {
        return baseUrl;
    }


    public final void setBaseUrl (String baseUrl)
    {
        this.baseUrl = baseUrl;
    }


    /**
     * Object equality depends on CompareUtil.compareIdentity: a result of 0 means obj must be
     * compared field by field, and it is cast to ServerProfile for that. Any other result is
     * turned into the answer by CompareUtil.toBoolean without looking at the fields.
     */
    public final boolean equals (Object obj)
    {
        byte identity = CompareUtil.compareIdentity(this, obj);
        if (identity == 0)
        {
            ServerProfile other = (ServerProfile) obj;
            // Strings go through CompareUtil.equalStrings, which is given fields that may be null,
            // such as passwd; the numeric fields use ==.
            if (CompareUtil.equalStrings(other.configureFileUrl,
                configureFileUrl)
                && CompareUtil.equalStrings(other.endpointPath,
                    endpointPath)
                && CompareUtil.equalStrings(other.baseUrl, baseUrl)
                && other.id == id
                && other.timestamp == timestamp
                && CompareUtil.equalStrings(other.login, login)
                && CompareUtil.equalStrings(other.passwd, passwd)
                && CompareUtil.equalStrings(other.label, label)
                && other.imageHeight == imageHeight
                && other.imageWidth == imageWidth)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return CompareUtil.toBoolean(identity);
    }
}
