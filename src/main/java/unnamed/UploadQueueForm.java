package unnamed;

import com.nokia.mid.appl.sa.upload.ImageLoader;
import com.nokia.mid.appl.sa.upload.TextResources;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * The upload queue screen.
 */
public final class UploadQueueForm extends BaseForm implements ItemEventListener {
	
	private static final short[] codes = {
		5
	};
	
	private ActionCommand cancelCommand;
	private ActionCommand deleteCommand;
	private ActionCommand detailCommand;
	private ActionCommand uploadCommand;
	private ActionCommand clearCommand;
	
	/** <code>true</code> if there are no entries. */
	private boolean empty;
	/** ID of selected item. */
	private Integer selectedId;
	
	/**
	 * Create a new upload queue form with the specified items.
	 * 
	 * @param entries
	 */
	public UploadQueueForm(ContactEntry[] entries) {
		super((short) 50, codes);
		
		loadItems(entries);
		
		addCommand(new ActionCommand((short) 1, (short) 3, 2, 1));
	}
	
	/**
	 * If an entry is currently selected, its ID is stored
	 * and the list is emptied.
	 */
	public final void rememberSelection() {
		// if an entry is currently selected
		// store its ID and make sure that
		// it will be selected when loadItems() is
		// invoked again
		updateSelection();
		// getSelectedItem() reads the current focus, so the ID must be taken before clearItems()
		// empties the form.
		ContactItem item = (ContactItem) getSelectedItem();
		// An ID already stored is kept, so a second call before loadItems() finishes does not
		// overwrite the pending selection with whatever got focus after clearing.
		if (item != null && selectedId == null) {
			ContactEntry entry = (ContactEntry)item.getEntry();
			selectedId = new Integer(entry.getId());
		}
		
		// Every reload starts from an empty form; empty stays true until at least one visible
		// entry is added.
		clearItems();
		empty = true;
	}
	
	/**
	 * Display an empty list message.
	 */
	private void showEmptyMessage() {
		empty = true;
		// queue is empty, show a message
		String message = TextResources.get(67);
		StringItem stringItem = new StringItem(null, message);
		stringItem.setLayout(Item.LAYOUT_CENTER);
		append(stringItem);
	}

	/**
	 * Load the items into the form.
	 * 
	 * @param entries the entries to load
	 */
	public final void loadItems(ContactEntry[] entries) {
		// Clears the form first and records the focused entry's ID, so the same entry can be
		// refocused below.
		rememberSelection();
		if (entries != null && entries.length > 0) {
			// The form listens to the commands of
			// every item.
			ContactItem selectedItem = null;

			// New command objects are made on each load; applyCommands() removes by these
			// references, so items from an earlier load keep the old ones.
			detailCommand = new ActionCommand((short) 44, (short) 12, 4, 1);
			deleteCommand = new ActionCommand((short) 39, (short) 4, 4, 100);
			cancelCommand = new ActionCommand((short) 53, (short) 92, 4, 100);
			uploadCommand = new ActionCommand((short) 43, (short) 13, 4, 101);
			
			Image tileImage = ImageLoader.load("/qgn_list_large_image_wait.png");
			
			for (int i = 0; i < entries.length; i++) {
				ContactEntry entry = entries[i];
				ContactItem item = createContactItem(entry, null);
				item.setTileImage(tileImage);
				item.loadFields();
				item.setItemCommandListener(this);
				
				// Must run after cancelCommand and deleteCommand are assigned above, since
				// applyCommands() does nothing while either is null.
				applyCommands(entries[i], item);
				
				item.addCommand(detailCommand);
				item.addCommand(uploadCommand);
				
				boolean add = true;
				// finished entries are not shown
				switch (entries[i].getStatus()) {
				// Statuses -10 and -5 count as finished; such items are built but not added.
				case -10:
				case -5:
					add = false;
					break;
				default:
					// The cast assumes every ContactItem produced by createContactItem() is also a
					// DetailItem.
					applyDetailCommands(entries[i], (DetailItem)item);
					break;
				}
				if (add) {
					empty = false;
					// add the entry only if it's still on the queue
					addItem(item);
					// Only an appended entry with a matching ID can take the focus.
					if (selectedId != null &&
						selectedId.intValue() == entries[i].getId()) {
						selectedItem = item;
					}
				}
			}
			if (selectedItem != null) {
				setCurrentItem(selectedItem);
			}
			// The stored ID is used for one reload only; it is reset whether or not a match was
			// found.
			selectedId = null;
		}
		// Also true when entries is null or empty, because rememberSelection() set it.
		if (empty) {
			showEmptyMessage();
		} else {
			// A new clear command is added on every non-empty load.
			clearCommand = new ActionCommand((short) 26, (short) 8, 4, 103);
			addCommand(clearCommand);
		}
		setState((short) 5);
	}
	
	protected final void updateClearCommand() {
		super.updateClearCommand();
		// Removes the clear command once the last item is gone; clearCommand is null until a
		// non-empty load has happened.
		if (size() == 0 && clearCommand != null) {
			removeCommand(clearCommand);
		}
	}

	public final synchronized void setState(short state) {
		super.setState(state);
	}

	public final synchronized void onItemEvent(
			byte event,
			byte state,
			ContactEntry entry) {
		// While the empty message is shown the form holds a StringItem, not ContactItems, so the
		// casts below would fail.
		if (empty) {
			return;
		}
		switch (event) {
		case 1:
			// A component has changed state - update it
			int n = -1;
			ContactItem nextComp = null;
			for (int i = 0; i < size(); i++) {
				nextComp = (ContactItem)get(i);
				ContactEntry current = (ContactEntry)nextComp.getEntry();
				// Entries are matched by equals(), not by ID; an entry not on the form is ignored.
				if (current.equals(entry)) {
					n = i;
					break;
				}
			}
			if (n == -1) {
				return; // not found...
			}

			applyCommands(entry, nextComp);
			switch (entry.getStatus()) {
			case -10:
			case -5:
				// remove finished entries
				removeItem(n);
				// Removing the last finished entry swaps in the empty message, which also sets
				// empty and stops further events.
				if (size() == 0) {
					showEmptyMessage();
				}
				break;
			default:
				applyDetailCommands(entry, (DetailItem)nextComp);
				break;
			}
			refreshDisplay();
			break;
		}
	}

	/**
	 * Sets the correct local commands for a contact item.
	 * 
	 * @param entry the entry of the item
	 * @param itemToUpdate the item whose commands are set
	 */
	private void applyCommands(ContactEntry entry, ContactItem itemToUpdate) {
		
		// Returns without change before loadItems() has created the commands.
		if (cancelCommand == null || deleteCommand == null) {
			return;
		}
		
		// Both are removed first so a status change never leaves the item with cancel and delete
		// together.
		itemToUpdate.removeCommand(cancelCommand);
		itemToUpdate.removeCommand(deleteCommand);
		switch (entry.getStatus()) {
		// Status 0 allows cancel; 5, 9 and 10 allow delete; any other status leaves neither.
		case 0:
			itemToUpdate.addCommand(cancelCommand);
			break;
		case 5:
		case 9:
		case 10:
			itemToUpdate.addCommand(deleteCommand);
			break;
		}
	}

}
