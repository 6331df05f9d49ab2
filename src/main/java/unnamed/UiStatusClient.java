/*
 * Client for the ui-status local message service that reads device settings and forwards change
 * notifications. create opens the connection and picks the allowed property names from the service
 * version. getProperty and setPropertyListener send Query requests built with BebWriter and parse
 * the reply through exchange and parseStatuses. Pushed messages arrive in onMessage, are parsed
 * the same way with the property name kept, and go to the single registered ValuesHandler.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Extends ServiceConnection2 to provide ui-status-specific features.
 */
public final class UiStatusClient extends ServiceConnection2 {
    
    private static final String[] settingsLevel1 = new String[] { //settings level 1
        "language",
        "power_saving",
        "flight_mode"
    };
    
    private static final String[] settingsLevel2 = new String[] { //settings level 2
        "language",
        "power_saving",
        "flight_mode",
        "application_tone"
    };
    
    private static final String[] settingsLevel3 = new String[] { //settings level 3
        "language",
        "power_saving",
        "flight_mode",
        "application_tone",
        "ringing_tone"
    };
    
    /**
     * The table chosen in open decides which names getProperty answers and setPropertyListener
     * accepts.
     */
    private static final String[] settingsLevel4 = new String[] { //settings level 4
    	"power_saving",
        "screen_saver",
        "power_saver", 
        "sleep_mode",
        "language",
        "cellular_radio_mode",
        "application_tone",
        "supported_languages",
        "ringing_tone",
		"ui_state"
    };
    
	/**
	 * Pairs of received name and reported name. parseStatuses searches it with step 2, so only the
	 * even indices act as keys.
	 */
	private static final String[] langAliases = new String[]{"lang", "language"};
    private static final String[] toneAliases = new String[] {
    		"ringing_tone",
    		"ringing_tone_path",
    		"power_saver", "power_saver", 
            "screen_saver", "screen_saver",
            "sleep_mode", "sleep_mode",
            "application_tone", "tone_setting",
            "cellular_radio_mode", "cellular_radio_mode"
    };
 
    private static final String[] toneKeys = new String[] {
    		"ringing_tone",
    		"ringing_tone_path",
    		"power_saving", "save_mode",
            "cellular_radio_mode", "cellular_radio_mode",
            "application_tone", "tone_setting"
    };
	
    private String[] activeProperties;
    
    private int subscriptionCount = 0;
    private ValuesHandler listener = null;
    /**
     * Starts with two empty slots, which appendUnique fills before it grows the array.
     */
    private String[] subscribedProperties = new String[2];

    public static UiStatusClient create() throws IOException {
    	// open must follow construction because activeProperties is only set there. As the
    	// constructor is private, create is the way to get an instance.
    	UiStatusClient usc = new UiStatusClient();
    	usc.open();
    	return usc;
    }
    
    protected final synchronized void open() throws IOException {
    	super.open();
    	
        double ver = getVersion();
        // The thresholds are checked from the highest down. E.g. version 1.3 fails 1.5 but passes
        // 1.2 and gets level 3, and anything below 1.1 gets level 1.
        if (ver >= 1.5)
            activeProperties = settingsLevel4;
        else if (ver >= 1.2)
            activeProperties = settingsLevel3;
        else if (ver >= 1.1)
            activeProperties = settingsLevel2;
        else
            activeProperties = settingsLevel1;
    }
    
	
	private UiStatusClient() {
		super("localmsg://nokia.ui-status", "1.[0-5]",new String[] {"ChangeNotify"});
	}

	public final void closeConnection() {
		super.closeConnection();
		// Clearing the listener makes onMessage ignore later pushed messages and lets a different
		// listener be set.
		listener = null;
	}

	public final synchronized String[] getProperty(String name) throws IOException {
		
		// check parameters and state
		if (name == null)
			throw new NullPointerException();
		checkConnected();
		
        // Names outside the version's table give null without any message being sent.
        int idx = indexOfProperty(name, activeProperties, 1);
        if (idx == -1)
            return null;
        
        // The returned row holds only values, without the property name, since queryProperty
        // parses with withoutName true.
        return queryProperty("CurrentStateOnly", name);
	}
	
	public final synchronized void setPropertyListener(String name,
			ValuesHandler listener) throws IOException {
		
		if (listener == null || name == null)
			throw new NullPointerException();
		checkConnected();
		
		// check that the property belongs to this Client and the same listener has not already been set
        int idx = indexOfProperty(name, activeProperties, 1);
        if (idx == -1)
            throw new IllegalArgumentException("Invalid property 1: " + name);
        // Only one listener per client: the same object may subscribe to more properties, but a
        // different one is refused until closeConnection clears it.
        if (this.listener != null && listener != this.listener)
            throw new IllegalStateException("Different listener");

        // A null result, meaning the reply held no property structs, is treated as an invalid
        // property.
        String[] statuses = queryProperty("Enable", name);
        if (statuses != null) {
        	subscribedProperties = appendUnique(name, subscribedProperties);
            ++subscriptionCount;
            this.listener = listener;
        } else {
        	throw new IllegalArgumentException("Invalid property");
        }
	}
	
    private static final String[] appendUnique(String str, String[] array) {
		for (int i = 0; i < array.length; i++) {
			// Fills the first null slot in place and returns the same array; with no free slot it
			// returns a copy one longer. E.g. {"a", null} with "b" becomes {"a","b"}, and adding
			// "c" then gives {"a","b","c"}.
			if (array[i] == null) {
				array[i] = str;
				return array;
			}
		}

		// concat the new one
		String[] res = new String[array.length + 1];
		System.arraycopy(array, 0, res, 0, array.length);
		res[res.length - 1] = str;
		return res;
	}
	
	protected final void onMessage(byte dataBuffer[]) throws IOException, ParseException {

        if (listener == null) {
            return;
        }
        
        // get the latest status
        String[][] statuses = parseStatuses(
        							new BinaryXmlReader(dataBuffer), true, "ChangeNotify", false);
        // withoutName is false here, so params[0] is the property name and the rest are its
        // values. E.g. {"language","en"} calls onValues("language", {"en"}).
        String[] params = statuses[0];
        if (params == null || params.length == 0)
            return;

        // execute callback listener
        String name = params[0];
        String[] values = new String[params.length - 1 ];
        System.arraycopy(params, 1, values, 0, values.length);
        listener.onValues(name, values);
    }
	
	private String[] queryProperty(String cmd, String name)
			throws IOException {
		// Sends one Query event whose subscriptions struct maps the property name to cmd. In this
		// class cmd is CurrentStateOnly or Enable.
		BebWriter bw = new BebWriter();
        bw.beginArray("event");
        bw.writeTypedString("name", "Query");
        
        bw.beginStruct("subscriptions");
        bw.writeString(name, cmd);
        bw.endBlock();
        bw.endStruct();
                
        byte dataBuffer[] = bw.toByteArray();
        String[][] statuses = exchange(dataBuffer, "Query", true);
        // Only the first row of the reply is returned; an empty reply gives null.
        if (statuses == null || statuses.length <= 0)
            return null;
        
        return statuses[0];
	}
	
	
   private final String[][] exchange(byte[] dataBuffer, String name,
            boolean withoutName) throws IOException {
        // Holding responseLock keeps one request together with its reply. releaseWaiter sits in
        // finally, so it runs after both a good and a failed parse.
        synchronized (responseLock) {
            try {
                return parseStatuses(sendAndWait(name, dataBuffer), false, name, withoutName);

            } catch (ParseException e) {
                // A malformed reply closes the connection, which also drops the listener, and is
                // reported as an IOException.
                closeConnection();
                throw new IOException("Message error: " + e);

            } finally {
                releaseWaiter();
            }
        }
    }

    // element type codes: 14 struct, 15 statuses block, 13 typed string,
    // 11 byte string, 10 string, -2 end of element
    private final String[][] parseStatuses(BinaryXmlReader r, boolean nosend,
            String type, boolean withoutName) throws IOException,
            ParseException {
    	
    	String[][] statuses = null;

    	// Pushed messages still carry the event header, so it is read here and its name is checked
    	// against type. Replies from sendAndWait are read from the statuses element directly.
    	if (nosend) {
            r.readElementOfType("event", 14);
            r.readCheckedElement("name", 13, type);
        }
    	
        if ("Query".equals(type) || "ChangeNotify".equals(type)) {
            Vector statusStack = new Vector();
            Vector elementStack = new Vector();
            r.readElementOfType("statuses", 15);
            
            //read until end_statuses is found
	        Element elem = r.readElement();
	        // Stops only at the end marker of statuses itself, since nested structs consume their
	        // own end markers.
	        while ((elem.getType() != -2 || !elem.getName().equals("statuses"))) {
				// Each struct (type 14) is one property; elements of other types at this level are
				// skipped.
				if (elem.getType() == 14) {

					String fieldName = elem.getName();
					// property 'lang' is mapped to 'language'
					int idx;
					// E.g. a struct named "lang" is stored as "language".
					if ((idx = indexOfProperty(fieldName, langAliases, 2)) != -1)
						fieldName = langAliases[idx + 1];

					// The vector is reused, so it is cleared for each property and then copied
					// into that property's own array.
					elementStack.removeAllElements();
					if (!withoutName)
						elementStack.addElement(fieldName);

					if (fieldName
							.equalsIgnoreCase("supported_languages")) {

						elementStack
								.addElement(parseSupportedLanguages(r));

					} else {
						elem = r.readElement();
						// Reads children up to the struct's end marker. Byte strings (11) and
						// strings (10) are kept in order, and other types are ignored.
						while (elem.getType() != -2) {
							if (elem.getType() == 11) {
								elementStack.addElement(elem
										.getByteString());
							} else if (elem.getType() == 10) {
								elementStack
										.addElement(elem.getString());
							}
							elem = r.readElement();
						}
					}

					String[] children = new String[elementStack.size()];
					elementStack.copyInto(children); // store copy
					statusStack.addElement(children);
					int offset = (withoutName)?0:1; // skips the property name if present
					if ("ringing_tone".equals(fieldName)) {
						// turn the tone path into a file URL
						String tone = children[offset];
						if (tone != null && tone.length() > 0)
							tone = "file:///" + tone.replace('\\', '/');
						children[offset] = tone;
					}
				}
				elem = r.readElement();
			}

            // transform statuses stack
            if (statusStack.size() == 0) {
                // No property structs gives null, which queryProperty passes on as no answer.
                statuses = null;
                
            } else {
            	statuses = new String[statusStack.size()][];
                for (int i = 0; i < statuses.length; i++) {
                	statuses[i] = (String[]) statusStack.elementAt(i);
                }
            }
            
        } else if ("Change".equals(type)) {
            // A Change message carries one status string, returned as a single one-element row.
            Element elem = r.readElementByName("status");
            statuses = new String[][] { { elem.getString() } };
        }

        // Every message type must end with the event end marker.
        r.readElementOfType("event", -2);

        return statuses;
    }
    
	private static String parseSupportedLanguages(BinaryXmlReader r)
			throws IOException {
		Element elem = r.readElement();
		
		// 5 is an array element
		if (elem.getType() == 5) {
			
			// The array element's int value is the number of lang structs, and the element read
			// next is skipped. E.g. entries (en, GB) and (fi, "") give "en-GB, fi".
			int count = elem.getIntValue();
			r.readElement();
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < count; i++) {
				r.readElementOfType("lang", 14);
				String language = r.readElementByName("language")
						.getString();
				String country = r.readElementByName("country")
						.getString();
				r.readElementOfType("lang", -2);

				b.append(language);
				if (country != null && country.length() > 0)
					b.append('-').append(country);
				// Separators go only between entries, so the last language has no trailing comma.
				if (i < count - 1)
					b.append(", ");
			}
			return b.toString();
		}
		
		throw new IOException("Response for supported languages is invalid");
	}

	private static final int indexOfProperty(String name, String[] array, int skip) {
        // Compares every skip-th entry from index 0. With skip 2 only the keys of key/value pairs
        // can match, so idx+1 is the paired value.
        for (int i = 0; i < array.length; i += skip)
        {
            if (array[i].equals(name))
                return i;
        }
        return -1;
    }


    
}
