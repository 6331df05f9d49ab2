package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Helper for the XML parser class to allow for easier parsing of XML files.
 */

public abstract class XmlHandler implements ElementHandler {
    // Element filter for implementation-specific parsing
    private final String[] handledNames;

    // Element filter for extension-specific parsing
    private String[] ignoredNames = null;

    // Element content field (to handle both kinds of element callbacks)
    private String text;

    /**
     * This is always true in the shown code, so text is trimmed before onElementText.
     */
    private boolean trimText;

    protected XmlHandler( final String[] handledNames ) {
        super();
        this.text = null;
        this.trimText = true;
        this.handledNames = handledNames;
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
     * Returns true for names in ignoredNames. Otherwise it returns true only when handledNames is
     * non-null and does not contain the name.
     */
    private final boolean isSkipped( final String element ) {
        if ( ignoredNames != null ) {
            for( int i = ignoredNames.length - 1; i >= 0; i-- ) {
                if ( element.equals( ignoredNames[ i ] ) ) {
                    return true;
                }
            }
        }
        if ( handledNames == null ) {
            return false;
        }
        for( int i = handledNames.length - 1; i >= 0; i-- ) {
            if ( element.equals( handledNames[ i ] ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callbacks skip every name for which isSkipped is true. Subclasses therefore see only names in
     * handledNames, or all names outside ignoredNames when handledNames is null. The value is
     * held until onText.
     */
    public final void onElement( final String name,
            final Hashtable attributes, final String value ) {
        if ( isSkipped( name ) ) {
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
        if ( isSkipped( name ) ) {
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

    public final void setIgnoredNames( final String[] names ) {
        this.ignoredNames = names;
    }
}
