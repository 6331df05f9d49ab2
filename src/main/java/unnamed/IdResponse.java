package unnamed;

/** Class that handles the id response XML. */
public final class IdResponse extends XmlHandler {
    /** Session id. */
    private String sessionId = null;
    private String location = null;

    /** XML element names. */  
    private static final String[] elementNames =  new String[] {
	"id"
    };

    /** Constructor without parameters. */
    public IdResponse() {
	// Only the "id" element is handled.
	super(elementNames);
    }

    /** @return the id contained in the object. */
    public final String getSessionId() {
	return sessionId;
    }

    /**
     * @param tag name.
     * @param content the element text, stored as the id.
     */
    public final void onElementText(String tag, String content) {
	Log.debug(
	    "[IdResponse.notifyEndElement] id=" + content);
	// Each id element overwrites the previous one, so the last one wins.
	sessionId = content;
    }
    
    public final String getLocation() {
        return location;
    }

    /**
     * Only stores the location returned by getLocation; nothing is checked.
     */
    public final void setLocation(String location) {
        this.location = location;
    }
}
