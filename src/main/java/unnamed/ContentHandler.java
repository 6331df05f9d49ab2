package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * XML parser that reads an InputStream using the default character encoding
 * and parses the XML contents. The parsed data is made available for
 * handling to <code>onElementStart</code> and <code>onElementEnd</code>.
 * <p>
 * How the onElementStart and onElementEnd methods are called depends on the
 * content of XML being read, based on which more meaningful names for the
 * functions may be assigned. However, specific attribute functions for handling
 * values in <em>onElementStart()</em> should still be general for arbitrary XML
 * content as a subclass may redefine the function.
 * 
 */
public abstract class ContentHandler {
// fields

	/**
	 * List of XML element names passed to the constructor. When not
	 * <code>null</code>, only elements in this list are processed.
	 */
	private final String[]  handledTags;

	/**
	 * List of XML element names that are always skipped.
	 */
	private String[]  skippedTags  = null;

	/**
	 * Contents of the current text element currently being parsed.
	 */  
	private String  text  = null;
	
	/**
	 * Whether the text element should be trimmed before processing.
	 */
	private boolean trimText = true;
	
// constructors
	
	/**
	 * Constructs the XML handler with a list of element tags that it should
	 * pass to the subclass; all other elements are skipped. If this argument
	 * is <code>null</code>, all elements in the data will be forwarded.
	 *
	 * @param handledTags
	 *        the list of element tags that are to be processed
	 */

	protected ContentHandler(String[] handledTags) {
		this.handledTags = handledTags;
	}

// methods


	/**
	 * This method is called when a start tag of an XML element is parsed.
	 * 
	 * @param tag
	 * 		  element tag name
	 * @param attrib
	 * 		  attribute tag names (keys) and values
	 */
	public void onElementStart(String tag, Hashtable attrib) {
	}

	/**
	 * This method is called when the end tag of an XML element is reached.
	 * 
	 * @param tag
	 * 		  element tag name
	 * @param text
	 * 		  element contents, may be <code>null</code>
	 */
	public void onElementEnd(String tag, String text) {
	}

	/**
	 * Parses the XML content of the specified InputStream, using the
	 * default character encoding.
	 * 
	 * @param inputStream input stream to parse
	 * @return <em>true</em> if parsing succeeded, <em>false</em> otherwise
	 */
	public final boolean parse(InputStream inputStream) {
		ReaderHandler r;
		try {
			
			InputStreamReader in = new InputStreamReader(inputStream);
			
			r = XmlParserFactory.create(in, this, null);
			r.finish();

		} catch (Exception e) {
			Log.logError("[XmlHandler.parseXML] parsing the XML file failed", e);
			return false;
		}
		
		return true;
	}

	/**
	 * Checks whether this tag should be skipped (event not passed on to
	 * onElementStart() and onElementEnd()).
	 * 
	 * @param tag element tag to check
	 * @return <em>true</em> if the element should be skipped,
	 *   <em>false</em> otherwise
	 */
	private final boolean isSkipped(String tag) {
		if (skippedTags != null) {
			for (int i = skippedTags.length - 1; i >= 0; --i)
				if (tag.equals(skippedTags[i]))
					return true;
		}

		if (handledTags == null)
			return false;

		// otherwise the element is processed only if it occurs in the
		// constructor's list
		for (int i = handledTags.length - 1; i >= 0; --i)
			if (tag.equals(handledTags[i]))
				return false;
		
		return true;
	}
	
	/**
	 * This method is called when a start tag of an XML element is parsed.
	 * Calls the program's own handler for this method if the event is not
	 * filtered out. The specified text is buffered until elementEnd is called.
	 * 
	 * @param tag element tag name
	 * @param text optional text that the element holds
	 */
	public final void elementStart(String tag, Hashtable attributes, String text) {
		if (isSkipped(tag))
			return;
		
		this.text = text;
		onElementStart(tag, attributes);
	}

	/**
	 * This method is called when the end tag of an XML element is reached.
	 * Any buffered text is passed on to the subclass.
	 * 
	 * @param tag element tag name
	 */
	public final void elementEnd(String tag) {
		if (isSkipped(tag))
			return;

		if (trimText && text != null)
			text = text.trim();

		onElementEnd(tag, text);
		text = null;
	}
	
	public void onDocumentEnd() {
	}
	
	/**
	 * Performs subclass-specific tasks for resetting the state of the parser
	 * object.
	 */
	public void reset() {
		text = null;
	}
	
	/**
	 * Sets the tags that are always skipped. This function can be called by
	 * derived classes to ignore a specific set of XML elements.
	 * 
	 * @param names array of element names to skip
	 */
	public final void setSkippedTags(String[] names) {
		skippedTags = names;
	}

}
