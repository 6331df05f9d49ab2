/*
 * Keeps the text of a "frob" element: the base handler gets that single key, and each onElementText
 * call overwrites value. getValue therefore returns the last value seen, or null before any.
 */
package unnamed;

/**
 * Parser that reads the value of a &quot;frob&quot; element.
 */
public final class ValueHolder extends XmlHandler {
    private String value = null;
    private static final String[] defaultKeys = new String[] {"frob"}; //$NON-NLS-1$

    /**
     * Creates a parser for frob values.
     */
    public ValueHolder() {
        super(defaultKeys);
    }

    /**
     * Gets the frob as a string.
     * 
     * @return the frob string
     */
    public final String getValue() {
        return value;
    }

    public final void onElementText(String name, String value) {
        this.value = value;
    }
}
