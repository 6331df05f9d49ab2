package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Helper for the XML parser class to allow for easier parsing of XML files.
 */

public abstract class XmlHandler implements ElementHandler {
    // Element filter for implementation-specific parsing
    private final String[] excludedNames;

    // Element filter for extension-specific parsing
    private String[] allowedNames = null;

    // Element content field (to handle both kinds of element callbacks)
    private String text;

    /**
     * This is always true in the shown code, so text is trimmed before onElementText.
     */
    private boolean trimText;

    protected XmlHandler( final String[] excludeList ) {
        super();
        this.text = null;
        this.trimText = true;
        this.excludedNames = excludeList;
    }

    public void onElementStart( final String name,
            final Hashtable attributes ) {
    }

    public void onElementText( final String name, final String value ) {
    }

    /**
     * Returns true if the parser is created and reset without an exception. Any exception is
     * logged and gives false. The reader uses the platform default encoding.
     */
    public final boolean parse( final InputStream inputBuffer ) {
        try {
            final InputStreamReader isr = new InputStreamReader(
                    inputBuffer );
            final Parser xml = StreamBuffer.createXmlParser( isr, this,
                    null );
            xml.reset();
            return true;
        } catch ( final Exception ex ) {
            Log.error( "[XmlHandler.parseXML] parsing the XML file failed",
                    ex );
            return false;
        }
    }

    /**
     * Returns true for names in allowedNames. Otherwise it returns true only when excludedNames is
     * non-null and does not contain the name.
     */
    private final boolean isAllowed( final String element ) {
        if ( allowedNames != null ) {
            for( int i = allowedNames.length - 1; i >= 0; i-- ) {
                if ( element.equals( allowedNames[ i ] ) ) {
                    return true;
                }
            }
        }
        if ( excludedNames == null ) {
            return false;
        }
        for( int i = excludedNames.length - 1; i >= 0; i-- ) {
            if ( element.equals( excludedNames[ i ] ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callbacks skip every name that isAllowed accepts. Subclasses therefore see only names in
     * excludedNames, or all names outside allowedNames when excludedNames is null. The value is
     * held until onText.
     */
    public final void onElement( final String name,
            final Hashtable attributes, final String value ) {
        if ( isAllowed( name ) ) {
            return;
        }
        this.text = value;
        this.onElementStart( name, attributes );
    }

    /**
     * Passes on the value stored by the last onElement call, then clears it so it is delivered
     * only once.
     */
    public final void onText( final String name ) {
        if ( isAllowed( name ) ) {
            return;
        }
        if ( trimText && text != null ) {
            text = text.trim();
        }
        this.onElementText( name, text );
        this.text = null;
    }

    public void onStart() {
    }

    public void onEnd() {
        // Drops text left over from an element that never reached onText.
        this.text = null;
    }

    public final void setAllowedNames( final String[] names ) {
        this.allowedNames = names;
    }
}
