package unnamed;

import java.io.IOException;
import java.util.Vector;

import com.nokia.mid.appl.sa.upload.StatusListener;

/**
 * This class implements a service client for reading profile settings
 * and subscribing to their changes.
 */
public final class ProfileStatusWatcher extends ServiceClient {

    /**
     * The properties handled with service versions below 1.1.
     */
    private static final String[] LEGACY_KEYS =
        {"language", "power_saving", "flight_mode"};
    /**
     * The properties handled with service version 1.1.
     */
    private static final String[] KEYS_WITH_TONE =
        {"language", "power_saving", "flight_mode", "application_tone"};
    /**
     * The properties handled with service version 1.2 and later.
     */
    private static final String[] KEYS_WITH_RINGTONE =
        {"language", "power_saving", "flight_mode", "application_tone",
            "ringing_tone"};
    /**
     * Alias table of {received name, reported name} pairs for the
     * property names found in responses.
     */
    private static final String[] LANGUAGE_ALIASES =
        {"lang", "language"};

    /** The listener that gets the callbacks (non-null while subscribed) */
    private StatusListener listener = null;
    /** The names of all subscriptions (or <code>null</code>s) */
    private String[] subscribedNames = new String[2];
    /**
     * The number of property subscriptions made
     */
    private int subscriptionCount = 0;
    /**
     * The properties supported by the connected service, selected in open().
     * @see #open
     */
    private String[] activeKeys;

    static {
        /*
         * Pairs of property names and their counterpart names, and the
         * matching value types (0x0A: text, 0x0B: binary).
         */
        String[] wireKeys =
            {"power_saving", "save_mode",
            "flight_mode", "flight_mode",
            "application_tone", "tone_setting",
            "ringing_tone", "ringing_tone_path"};
        // These local tables are built only inside the static block and aren't stored anywhere
        // else.
        byte[] wireIds =
            {0x0A, 0x0A,
            0x0A, 0x0B};
    }

    /**
     * Factory method for the connection; creates the client and opens it.
     */
    public static ProfileStatusWatcher create() {
        ProfileStatusWatcher watcher = new ProfileStatusWatcher();
        // open() picks the key set from the service version, so the client must be opened before
        // subscribe() is used.
        watcher.open();
        return watcher;
    }

    protected synchronized final void open() {
        super.open();
        double ver;
        // Service 1.2 and later adds "ringing_tone", 1.1 adds "application_tone", and older
        // versions support only the first three keys.
        if ((ver = getVersion()) >= 1.2) {
            activeKeys = KEYS_WITH_RINGTONE;
        } else if (ver >= 1.1) {
            activeKeys = KEYS_WITH_TONE;
        } else {
            activeKeys = LEGACY_KEYS;
        }
    }

    private ProfileStatusWatcher() {
        // The version pattern accepts service versions 1.0 to 1.2.
        super("localmsg://nokia.ui-status", "1.[0-2]", new String[]{"ChangeNotify"});
    }

    public final void close() {
        super.close();
        // Clearing the listener makes any later ChangeNotify events be logged and dropped.
        listener = null;
    }

    /**
     * Subscribes to changes regarding a given property. There is only one
     * listener that will be used for all changes, and passing a different
     * one causes an <code>IllegalStateException</code>.
     *
     * @param propName the name of the property whose changes should be
     *	reported
     * @param catcher the callback that will handle the event
     * @exception IOException if the request to the service fails
     * @exception IllegalArgumentException if the property isn't supported,
     *	or the query returns no data for it
     * @exception IllegalStateException if a different listener is already set
     */
    public synchronized final void subscribe(String propName,
            StatusListener catcher)
        throws IOException {
        if (catcher == null) {
            throw new NullPointerException();
        }

        // acquire() is paired with the release() in sendRequest(). The early throws below happen
        // before sendRequest(), so they release it themselves.
        acquire();
        if (indexOfKey(propName,
                activeKeys,
                1) == -1) {
            // not supported by this service version
            release();
            throw new IllegalArgumentException("Invalid property");
        }
        // The same listener may be passed again for further properties. Only a different one is
        // rejected.
        if (listener != null && catcher != listener) {
            release();
            throw new IllegalStateException("Different listener");
        }
        RequestBuilder rb = new RequestBuilder();
        rb.beginStruct("event");
        rb.putString("name", "Query");
        rb.beginList("subscriptions");
        rb.addEntry(propName, "Enable");
        rb.endList();
        rb.endStruct();
        byte[] dataWire = rb.toByteArray();
        String[][] properties = sendRequest(dataWire, "Query", true);
        // An empty or null answer from the query is treated as an unsupported property.
        if (properties == null
                || properties.length == 0
                || properties[0] == null) {
            throw new IllegalArgumentException("Invalid property");
        }
        // The name and count are recorded only after the service accepts the subscription.
        subscribedNames = appendName(propName, subscribedNames);
        subscriptionCount++;
        listener = catcher;
    }

    /**
     * Inserts the given name in the collector array in the first empty slot,
     * or increases the array size and stores it into the new last index.
     * The collector is updated in-place.
     * <p>
     * <code>names</code> isn't null-checked
     *
     * @param name the name to append
     * @param names the collector array to update, can contain vacant (null)
     *	elements
     * @return the resulting array with name appended/inserted
     */
    private static final String[] appendName(String name, String[] names) {
        // The first null slot is reused in place, so the caller must keep the returned array. A
        // new array is only made when the array is full.
        for (int loop = 0; loop < names.length; loop++) {
            if (names[loop] == null) {
                names[loop] = name;
                return names;
            }
        }
        // no null slots found -> need to increase array size
        String[] hold = new String[names.length + 1];
        System.arraycopy(names, 0, hold, 0, names.length);
        hold[hold.length - 1] = name;
        return hold;
    }

    protected final void onEvent(byte[] data)
        throws ParseException {
        if (listener == null) {
            Log.write("ProfileConnection: no listener but received a ChangeNotify event!");
            return;
        }
        String[][] result =
            parseResponse(new ResponseReader(data), true, "ChangeNotify", false);
        String[] interim;
        // Only the first status of an event is reported. Its first element is the name, and the
        // remaining elements are passed as values.
        if (result == null || result[0] == null || result[0].length == 0) {
            return;
        }
        String name = result[0][0];
        interim = new String[result[0].length - 1];
        System.arraycopy(result[0], 1, interim, 0, interim.length);
        listener.statusChanged(name, interim);
    }

    /**
     * Sends a request to the service and parses the response, including
     * the lock and error handling. On a parse error the connection is
     * closed and an <code>IOException</code> is thrown.
     *
     * @param data the request to send
     * @param op the operation name of the request
     * @param omitName <code>true</code> if the property name should be
     *	omitted from the result arrays
     * @return the parsed response, see parseResponse()
     */
    private final String[][] sendRequest(byte[] data, String op,
            boolean omitName) throws IOException {
        synchronized (listeners) {
            String[][] response = null;
            try {
                response = parseResponse(
                        send(op, data), false, op, omitName);
            } catch (ParseException pe) {
                // A parse error leaves the connection in an unknown state, so it is closed before
                // the error is reported.
                close();
                throw new IOException("Message error: " + pe);
            } finally {
                // The lock taken by acquire() is released whether or not the send or parse
                // succeeds.
                release();
            }
            return response;
        }
    }

    /**
     * Internal method that parses UI status responses into arrays of
     * property names and values.
     *
     * @param response the ResponseReader that gets its data from outside
     * @param readHeader <code>true</code> if the event header should be read
     *	first
     * @param op the operation name - "Query", "ChangeNotify"
     *	or "Change"
     * @param omitName <code>true</code> if the property name should be
     *	omitted from the result arrays (otherwise it is the first element)
     * @return one array per received status, or <code>null</code> if there
     *	were none
     * @exception ParseException if a parser error occurs
     */
    private final String[][] parseResponse(ResponseReader response,
            boolean readHeader, String op, boolean omitName)
        throws ParseException {
        String[][] result = null;
        if (readHeader) {
            response.require("event", 14);
            response.require("name", 13, op);
        }
        if ("Query".equals(op)
                || "ChangeNotify".equals(op)) {
            Vector statuses = new Vector();
            Vector valueList = new Vector();
            response.require("statuses", 15);
            DataElement field;
            // Reads until the element of type -2 named "statuses", which ends the list. Each
            // element of type 14 starts one status.
            for (field = response.next(); field.getType()
                    != -2 || !field.getNameString().
                    equals("statuses"); field = response.next()) {
                if (field.getType() == 14) {
                    String name = field.getNameString();
                    int index;
                    if ((index = indexOfKey(name,
                            LANGUAGE_ALIASES,
                            2)) != -1) {
                        // A received name found in the alias table is replaced by its reported
                        // name; for example, "lang" becomes "language".
                        name = LANGUAGE_ALIASES[index + 1];
                    }
                    valueList.removeAllElements();
                    if (!omitName) {
                        valueList.addElement(name);
                    }
                    // collect the values up to the end of the structure
                    for (DataElement de = response.next(); de.getType()
                            != -2; de
                                    = response.next()) {
                        if (de.getType() == 11) {
                            valueList.addElement(de.getBinary());
                        } else if (de.getType() == 10) {
                            valueList.addElement(de.getText());
                        } // other data types are ignored
                    }
                    String[] valueArray = new String[valueList.size()];
                    valueList.copyInto(valueArray);
                    int index2 = omitName ? 0 : 1;
                    String status = name;
                    String[] values = valueArray;
                    if ("ringing_tone".equals(status)) {
                        //replace all '\' by '/'
                        if (values[index2] != null
                                && values[index2].length() > 0) {
                            String path = values[index2].
                                replace('\\', '/');

                            // add the URL prefix
                            values[index2] = "file:///" + path;
                        }
                    }
                    statuses.addElement(valueArray);
                }
            }
            // Null, not an empty array, means that no statuses were received.
            if (statuses.size() == 0) {
                result = null;
            } else {
                result = new String[statuses.size()][];
                for (int loop = 0; loop < result.length; loop++) {
                    result[loop] = (String[]) statuses.
                            elementAt(loop);
                }
            }
        } else if ("Change".equals(op)) {
            result = new String[][]
                        {{response.read("status")
                            .getText()}};
        }
        // Every response must end with the closing element of the event.
        response.require("event", -2);
        return result;
    }

    /**
     * Helper method that looks for the given key in a String[].
     *
     * @param value the key to look for
     * @param keys the String[] to look from, either of form
     *	{ key1, value1, key2, ... } or { key1, key2, ... }; the latter
     *	form can be enabled by setting the step parameter appropriately
     * @param step 2 if using the first form, 1 if using second
     * @return the index in keys of the matching key (e.g. if
     *	keys[2] is the matching key, 2 is returned).
     *	Returns -1 if no match is found
     */
    private static final int indexOfKey(String value,
        String[] keys, int step) {
        // With a step of 2, only the key positions are compared, so the returned index points at a
        // key and index + 1 holds its value.
        for (int loop = 0; loop < keys.length; loop += step) {
            if (keys[loop].equals(value)) {
                return loop;
            }
        }
        return -1;
    }
}
