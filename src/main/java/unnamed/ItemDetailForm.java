package unnamed;

import com.nokia.mid.appl.sa.upload.DateFormatter;
import com.nokia.mid.appl.sa.upload.TextResources;

/**
 * Entry of the list of entries.
 *
 */
public final class ItemDetailForm extends DetailItem {

	/** The entry being handled. */
	private ListEntry item;

	/**
	 * Create a new item detail entry.
	 * 
	 * @param screen
	 * @param entry
	 */
	ItemDetailForm(EntryListScreen screen, ListEntry entry) {
		super(screen, true);
		setIcon(AppSettings.iconFor(getContentWidth(), getContentHeight()));
		// A null entry gives a placeholder row with a single text line and a different command.
		if (entry != null) {
			addCommand(new ActionCommand((short) 15, (short) 17, 4, 1));
			addCommand(new ActionCommand((short) 47, (short) 75, 4, 3));

			String line1 = entry.getTitle();
			String line2 = DateFormatter.format(entry.getDate());
			// The third line is left null, so only title and date are shown.
			String line3 = null;
			setLines(new String[] { line1, line2, line3 });
		} else {
			addCommand(new ActionCommand((short) 16, (short) 17, 4, 1));
			setLines(new String[] { TextResources.get(21), null, null });
		}
		// Stored after the commands and lines are set; getItem() returns null for the placeholder.
		item = entry;
	}
	
	/**
	 * Returns the item.
	 * 
	 * @return the item
	 */
	public final ListEntry getItem() {
		return item;
	}

}
