package unnamed;

import com.nokia.mid.appl.sa.upload.LocaleListener;
import java.io.IOException;
import java.util.Vector;

/**
 * Communicates with the Nokia profile service. Handles getting profile data
 * from the service as well as subscribing to changes.
 */
public final class ProfileConnection extends EventDispatcher
{
    // properties that have been subscribed to
    private String[] activeProperties;

    // the one listener that receives all change notifications
    private LocaleListener listener = null;

    // number of successful subscriptions
    private int subscriptionCount = 0;

    // profile keys supported by the service version
    private String[] supportedKeys;

    // keys that the profile service responds to, depending on its version
    private static final String[] BASIC_KEYS = { "language", //$NON-NLS-1$
        "power_saving", "flight_mode" }; //$NON-NLS-1$ //$NON-NLS-2$

    private static final String[] EXTENDED_KEYS = { "language", //$NON-NLS-1$
        "power_saving", "flight_mode", "application_tone" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private static final String[] FULL_KEYS = { "language", "power_saving", //$NON-NLS-1$ //$NON-NLS-2$
        "flight_mode", "application_tone", "ringing_tone" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    static
    {
        String[] DYNAMIC_KEYS = { "power_saving", "save_mode", "flight_mode", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            "setting", //$NON-NLS-1$
            "application_tone", "setting", //$NON-NLS-1$ //$NON-NLS-2$
            "ringing_tone", "ringing_tone_path", }; //$NON-NLS-1$ //$NON-NLS-2$

        byte[] KEY_TYPES = { 10, 10, 10, 11, };
    }

    private static final String[] LANG_KEYS =
    {
        // pairs of received key and reported key:
        // "lang" is reported as "language"
        "lang", "language", //$NON-NLS-1$ //$NON-NLS-2$
    };


    public static ProfileConnection getInstance ()
    {
        ProfileConnection profileConnection = new ProfileConnection();
        profileConnection.init();
        return profileConnection;
    }


    protected final synchronized void init ()
    {
        super.init();
        double version = getVersion();
        if (version >= 1.2)
        {
            supportedKeys = FULL_KEYS;
        }
        else if (version >= 1.1)
        {
            supportedKeys = EXTENDED_KEYS;
        }
        else
        {
            supportedKeys = BASIC_KEYS;
        }
    }


    private ProfileConnection ()
    {
        super("localmsg://nokia.ui-status", "1.[0-2]", //$NON-NLS-1$ //$NON-NLS-2$
            new String[] { "ChangeNotify", }); //$NON-NLS-1$
        activeProperties = new String[2];
    }


    public final void reset ()
    {
        super.reset();
        listener = null;
    }


    public final synchronized void subscribe (String key, LocaleListener listener)
        throws IOException
    {
        if (listener == null)
        {
            throw new NullPointerException();
        }
        ensureOpen();
        if (indexOfKey(key, supportedKeys, 1) == -1)
        {
            throw new IllegalArgumentException("Invalid property"); //$NON-NLS-1$
        }
        if (this.listener != null && listener != this.listener)
        {
            throw new IllegalStateException("Different listener"); //$NON-NLS-1$
        }
        // send a Query event that enables the subscription for the key
        BebWriter msg = new BebWriter();
        msg.beginStruct("event"); //$NON-NLS-1$
        msg.writeTypedString("name", "Query"); //$NON-NLS-1$ //$NON-NLS-2$
        msg.beginGroup("subscriptions"); //$NON-NLS-1$
        msg.writeStringValue(key, "Enable"); //$NON-NLS-1$
        msg.endGroup();
        msg.endStruct();
        String[][] response = sendRequest(msg.toByteArray(), "Query", true); //$NON-NLS-1$
        String[] result = (response != null && response.length > 0 ? response[0]
            : null);
        if (result != null)
        {
            this.activeProperties = appendUnique(key, this.activeProperties);
            this.subscriptionCount++;
            this.listener = listener;
        }
        else
        {
            throw new IllegalArgumentException("Invalid property"); //$NON-NLS-1$
        }
    }


    private static final String[] appendUnique (String key, String[] keys)
    {
        boolean copy = true;
        for (int i = 0; i < keys.length; i++)
        {
            if (keys[i] == null)
            {
                // there is a empty spot in the table;
                // let's just fill it and return the table
                keys[i] = key;
                copy = false;
                break;
            }
        }
        if (copy)
        {
            String[] temp = new String[keys.length + 1];
            System.arraycopy(keys, 0, temp, 0, keys.length);
            keys = temp;
            keys[keys.length - 1] = key;
        }
        return keys;
    }


    protected final void onMessage (byte[] payload) throws MessageException
    {
        if (listener == null)
        {
            Log.log("ProfileConnection: no listener" //$NON-NLS-1$
                + " but received a ChangeNotify event!"); //$NON-NLS-1$
            return;
        }
        BebReader msg = new BebReader(payload);
        String[][] response = parseResponse(msg, true, "ChangeNotify", false); //$NON-NLS-1$
        String[] properties = response[0];
        if (properties == null || properties.length == 0)
        {
            return;
        }
        // first element is the property name, the rest are its values
        String key = properties[0];
        String[] values = new String[properties.length - 1];
        System.arraycopy(properties, 1, values, 0, values.length);
        this.listener.onPropertyChanged(key, values);
    }


    private final String[][] sendRequest (byte[] body, String qname,
                                                boolean omitName) throws IOException
    {
        BebReader msg = null;
        String[][] response = null;
        synchronized (this.lock)
        {
            try
            {
                msg = exchange(qname, body);
                response = parseResponse(msg, false, qname, omitName);
            }
            catch (MessageException ioe)
            {
                reset();
                throw new IOException("Message error"); //$NON-NLS-1$
            }
            finally
            {
                release();
            }
        }
        return response;
    }


    private final String[][] parseResponse (BebReader msg,
                                            boolean isNotify,
                                            String qname,
                                            boolean omitName)
        throws MessageException
    {
        Field field;
        String[][] response = null;
        if (isNotify)
        {
            // go at "event" and read name of message
            msg.readElementAt("event", 14); //$NON-NLS-1$
            msg.readNamedElement("name", 13, //$NON-NLS-1$
                qname);
        }
        if ("Query".equals(qname) || "ChangeNotify".equals(qname)) //$NON-NLS-1$ //$NON-NLS-2$
        {
            // read the status entries, mapping the "lang" key to "language"
            String key;
            int aliasIndex;
            Vector values = new Vector();
            Vector result = new Vector();
            msg.readElementAt("statuses", 15); //$NON-NLS-1$
            field = msg.next();
            while (!(field.getType() == -2 && field
                .getName().equals("statuses"))) //$NON-NLS-1$
            {
                if (field.getType() == 14)
                {
                    key = field.getName();
                    if ((aliasIndex = indexOfKey(key, LANG_KEYS, 2)) != -1)
                    {
                        key = LANG_KEYS[aliasIndex + 1];
                    }
                    values.removeAllElements();
                    if (!omitName)
                    {
                        // the property name goes first
                        values.addElement(key);
                    }
                    while ((field = msg.next()).getType() != -2)
                    {
                        values.addElement(field.getValue());
                    }
                    String[] entry = new String[values.size()];
                    values.copyInto(entry);
                    // turn the "ringing_tone" value into a file URL
                    int index = (omitName ? 0 : 1);
                    if ("ringing_tone".equals(key)) //$NON-NLS-1$
                    {
                        String tone;
                        if ((tone = entry[index]) != null && tone.length() > 0)
                        {
                            tone = tone.replace('\\', '/');
                            tone = "file:///" + tone; //$NON-NLS-1$
                        }
                        entry[index] = tone;
                    }
                    result.addElement(entry);
                }
                field = msg.next();
            }
            if (result.size() != 0)
            {
                response = new String[result.size()][];
                for (int i = 0; i < response.length; i++)
                {
                    response[i] = (String[]) result.elementAt(i);
                }
            }
        }
        else if ("Change".equals(qname)) //$NON-NLS-1$
        {
            response = new String[][] { { msg.readElementNamed("status") //$NON-NLS-1$
                .getValue(), }, };
        }
        msg.readElementAt("event", //$NON-NLS-1$
            -2);
        return response;
    }


    private static final int indexOfKey (String key, String[] arr, int step)
    {
        for (int i = 0; i < arr.length; i += step)
        {
            if (arr[i].equals(key))
            {
                return i;
            }
        }
        return -1;
    }

}
