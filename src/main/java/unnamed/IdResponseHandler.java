/*
 * Collects the text of each "id" element from an XML response, and the last one seen wins; idValue
 * is separate and changes only through its setter.
 */
package unnamed;

public final class IdResponseHandler extends XmlHandler {

    private String id;
    private String idValue;
    private static final String ELEMENT_NAMES[] = { "id" };

    public IdResponseHandler()
    {
        super(ELEMENT_NAMES);
        id = null;
        idValue = null;
    }

    public final String getId()
    {
        return id;
    }

    public final void onEndElement(String elementName, String elementValue)
    {
        Log.info((new StringBuffer())
                        .append("[IdResponse.notifyEndElement] id=").append(elementValue)
                        .toString());
        // Stays null if the response has no "id" element.
        id = elementValue;
    }

    public final String getIdValue()
    {
        return idValue;
    }

    public final void setIdValue(String idValue)
    {
        this.idValue = idValue;
    }
}
