/*
 * Callbacks for the start, element, text and end events of a parsed document.
 */
package unnamed;

import java.util.Hashtable;

public interface ElementHandler
{
	public void onStart();

	public void onElement(String name, Hashtable attributes, String text);

	public void onText(String name);

	public void onEnd();
}
