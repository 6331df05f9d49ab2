package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;
import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

/**
 * Lists upload entries. Entries in state -10 or -5 are never shown. When no item is visible, a
 * message replaces the list.
 */
public final class PhotoListForm extends ImageStateHandler 
implements EventCallback {
	//	states / property ids, needed for populating the list when screen
	// is created
	private static final short[] stateIds = new short[]{
		5
	};
	
	/** select command, added to every item */
	private IdCommand selectCommand;
	/** delete button in the "More" menu - needed when the form is refreshed */
	private IdCommand deleteCommand;
	/** view command - used to view the photo **/
	private IdCommand viewCommand;
	private IdCommand refreshCommand;
	/** id of the selected item - needed when refreshed */
	private Integer selectedId;
	// flag indicating whether the screen is empty
	private boolean empty;
	
	private IdCommand extraCommand;
	
	public PhotoListForm(UploadEntry[] entries) {
		super((short) 72, stateIds);
		this.populate(entries);
		this.addCommand(new IdCommand((short) 1, (short) 2, 2, 1));
	}
		
	private final void showEmptyMessage() {
		this.empty = true;
		String s = TextResources.getString(67);
		StringItem si = new StringItem(null, s);
		si.setLayout(Item.LAYOUT_CENTER);
		this.append(si);
	}
	/**
	 * Keeps the focused entry's upload id, unless one is already pending, and then clears all
	 * items so populate can refocus that entry. Afterwards, empty stays true until a visible item
	 * is added.
	 */
	public final void restoreSelection() {
		// restore selection after refresh
		this.cancelAnimation();
		ResultItem cur = (ResultItem)this.getSelectedItem();
		if (cur != null && this.selectedId == null) {
			
			UploadEntry entry = (UploadEntry)cur.getRecord();
			this.selectedId 
				= new Integer(entry.getUploadId());
		}
		this.clearItems();
		this.empty = true;
	}
	
	public final void populate(UploadEntry[] entries) {
		// Must run before the loop, because it records the selection and removes the old items.
		this.restoreSelection();
		
		// first get new results, and determine which one should have the focus after
		// refresh
		UploadEntry entry = null;
		
		if (entries != null && entries.length > 0) {
			Item focusItem = null;
			// create commands
			this.selectCommand = new IdCommand(
				(short) 44, (short) 13, 4, 1);
			this.deleteCommand = new IdCommand(
				(short) 39, (short) 3, 4, 100);
			this.viewCommand = new IdCommand(
					(short) 53, (short) 96, 4, 100);
			this.extraCommand = new IdCommand(
				(short) 43, (short) 14, 4, 101);
			boolean show;
			Image background = ImageScaler.loadResourceImage("/qgn_list_large_image_wait.png");
			for (int i = 0; i < entries.length; i++) {
				show = true;
				entry = entries[i];
				ResultItem ri = this.createItem(entry, null);
				ri.setBackground(background);
				ri.refreshLabels();
				ri.setItemCommandListener(this);
				// This works only after the commands above exist; while viewCommand or
				// deleteCommand is null it does nothing.
				this.updateCommands(entries[i], ri);
				ri.addCommand(this.selectCommand);
				ri.addCommand(this.extraCommand);
				switch (entries[i].getState()) {
					case -10:
					case -5:
						show = false;
						break;
					default:
						this.onStateChanged(entries[i], ri);
						break;
				}
				if (show) {
					this.empty = false;
					this.addItem(ri);
					if (this.selectedId != null && this.selectedId.intValue() == entries[i].getUploadId()) {
						focusItem = ri;
					}
				}
				
			}
			if (focusItem != null) {
				this.setItem(focusItem);
			}
			// Cleared so the next populate reads the selection from focus again.
			this.selectedId = null;
		}
		// Also true when entries is null or has no elements.
		if (this.empty) {
			this.showEmptyMessage();
		}
		else {
			this.refreshCommand = new IdCommand((short) 26, (short) 9, 4, 103);
			this.addCommand(this.refreshCommand);
		}
		this.setSortingMode((short) 5);
	}
	
	
	protected final void updateCommands() {
		super.updateCommands();
		// remove refresh command if empty and if there is such a command
		if (this.size() == 0 && this.refreshCommand != null) {
			this.removeCommand(this.refreshCommand);
		}
	}
	
	
	public final synchronized void setSortingMode(short mode) {
		super.setSortingMode(mode);
	}
	
	/*
	*   event handler
	*/
	public final synchronized void handle(byte event, byte status, UploadEntry entry)
	{
		// Events are ignored while the empty message is shown.
		if (this.empty) {
			return ; 
		}
		switch (event) {
			case 1:
				ResultItem item = null;
				// get index
				int index = -1;
				for (int i = 0; i < this.size(); i++) {
					item = (ResultItem)this.get(i);
					UploadEntry e = (UploadEntry)item.getRecord();
					if (e.equals(entry)) {
						index = i;
						break;
					}
				}
				// an entry not in the list is ignored
				if (index == -1) {
					return ;
				}
				// update commands
				this.updateCommands(entry, item);
				try {
					switch (entry.getState()) {
						case -10:
						case -5:
							// delete from list
							this.removeItem(index);
							// Removing the last visible item brings back the empty message, and
							// from then on events are ignored.
							if (this.size() == 0) {
								this.showEmptyMessage();
							} 
							break;
						default:
							// update
							this.onStateChanged(entry, item);
							break;
					}
				}
				catch (Exception e) {
				}
				this.sortItems();
		}
	}
	
	public final void finish() {
	
	}

	
	
	/**
	 * Both commands are removed first, so repeated state changes never add them twice. State 0
	 * gets view, states 5, 9 and 10 get delete, and other states get neither.
	 */
	private void updateCommands(UploadEntry entry, ResultItem ri) {
		if (viewCommand == null || deleteCommand == null) {
			return ;
		}
		ri.removeCommand(this.viewCommand);
		ri.removeCommand(this.deleteCommand);
		
		switch (entry.getState()) {
			case 0:
				ri.addCommand(viewCommand);
				break;
			case 5:
			case 9:
			case 10:	
				ri.addCommand(deleteCommand);
				
		}
	}
	
}
