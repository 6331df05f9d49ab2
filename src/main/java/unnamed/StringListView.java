package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Displays a list of strings in a form for viewing.
 */
public final class StringListView extends Form {
	/**
	 * Creates a StringListView from the specified sequence of strings.
	 * 
	 * @param strings title followed by name-value pairs of strings to show in the view
	 */
	public StringListView(String[] strings) {
		super(strings[0]);

		// add an action command to the form
		addCommand(new ActionCommand((short) 1, (short) 88, 2, 1));
		Font readOnlyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		// go through the name-value pairs of the string array, starting from 1
		for (int i = 1; i < strings.length; i += 2) {
			String name = strings[i];
			String value = strings[i + 1]; 
			// guard against null values outright
			if (value != null) {
				// promote name and value to StringItem, expanded to the
				// available width
				StringItem si = new StringItem(name, value, Item.PLAIN);
				si.setLayout(si.getLayout() | Item.LAYOUT_EXPAND);
				
				si.setFont(readOnlyFont);
				append(si);
			}
		}
	}
}
