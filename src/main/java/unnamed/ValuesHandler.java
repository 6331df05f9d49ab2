/*
 * Receives a named element's list of string values in one call.
 */
package unnamed;

public interface ValuesHandler
{
	public void onValues(String localName, String[] values);
}
