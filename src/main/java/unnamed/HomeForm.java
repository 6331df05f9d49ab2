package unnamed;

import com.nokia.mid.appl.sa.upload.ImageLoader;
import com.nokia.mid.appl.sa.upload.TextResources;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;

/**
 * The main menu form.
 */
public final class HomeForm extends ListScreen {
	
	/** Main menu entries: text id followed by command id. */
	private static final short[] menuEntries = {
		101, 22,
		103, 23,
		48, 24
	};
	
	// menu icons 
	private final static String[] iconPaths = {
			"/upload.png", 
			"/view.png",
			"/pending.png"
	};
		
	/** The progress bar. */
	private ImageItem progressItem;
	
	/** The progess bar image. */
	private Image progressImage;
	
	/** Index of the progress bar item. */
	private int progressItemIndex;
	
	/**
	 * Create a new main menu.
	 * 
	 * @param item
	 */
	public HomeForm(ListEntry item) {
		super((short) 61, false, null, false);
		
		
		ImageItem entryItem = createEntryItem(item);
		append(entryItem);
		// The running height starts with the top entry plus a 4 pixel gap per item.
		int height = 0 + (entryItem.getMinimumHeight() + 4);
		
		
		// add menu entries
		for (int i = 0; i < menuEntries.length; i += 2) {
			// Entries are pairs, so i of 0, 2 and 4 selects icons 0, 1 and 2.
			int icon = i / 2;
			DetailItem menuItem = new DetailItem(this, true, 1);
			int w = menuItem.getContentWidth();
			int h = menuItem.getContentHeight();
			Image img = ImageLoader.loadScaled(iconPaths[icon], w, h, true);
			menuItem.setIcon(img);
			menuItem.setLines(new String[] { TextResources.get(menuEntries[i]) });
			// set action for entry
			menuItem.addCommand(new ActionCommand(menuEntries[i + 1], (short) 17, 
					8, 1));
			menuItem.setItemCommandListener(this);
			addItem(menuItem);
			height += (menuItem.getMinContentHeight() + 4);
		}
		
		// fill the remaining height with a spacer
		int spacerHeight = getHeight() - (height + 9);
		Spacer space = new Spacer(getWidth(), spacerHeight);
		space.setLayout(Item.LAYOUT_EXPAND);
		append(space);
		
		// Nothing has been appended yet, so this only resets the index to -1.
		setProgress(-1);
		addCommand(new ActionCommand((short) 3, (short) 7, 7, 1));
		addCommand(new ActionCommand((short) 26, (short) 8, 1, 1));
		addCommand(new ActionCommand((short) 25, (short) 18, 1, 2));
		addCommand(new ActionCommand((short) 47, (short) 75, 1, 3));
	}
	
	/**
	 * Set the number of pending entries in the
	 * menu.
	 * 
	 * @param itemsPending
	 */
	public final void setPendingCount(int itemsPending) {
		// Index 3 is the third menu entry, after the top entry item at index 0.
		DetailItem menuItem = (DetailItem)get(3);
		// Zero or a negative count shows the plain label, without a number.
		if (itemsPending <= 0) {
			menuItem.setLines(new String[] {
					TextResources.get(48)
			});
		} else {
			menuItem.setLines(new String[] {
					TextResources.format(49, new String[] {
							Integer.toString(itemsPending)})
			});
		}
	}
	
	/**
	 * Replace the entry shown at the top and update
	 * the number of pending entries.
	 * 
	 * @param entry
	 * @param itemsLeft
	 */
	public final void updateEntry(ListEntry entry, int itemsLeft) {
		ImageItem entryItem = createEntryItem(entry);
		set(0, entryItem);
		setPendingCount(itemsLeft);
	}
	
	/**
	 * Set the progress of the progress bar.
	 * 
	 * @param percentDone the progress, -1 removes the bar
	 */
	public final void setProgress(int percentDone) {
		// init image item if needed
		if (percentDone == -1) {
			// remove item
			if (progressItem != null) {
				// Assumes no item before the bar was removed since it was appended, or the wrong
				// item is deleted.
				delete(progressItemIndex);
			}
			progressItemIndex = -1;
			progressItem = null;
			return;
		} else if (progressItem == null) {
			progressItem = new ImageItem(null, null, Item.LAYOUT_EXPAND, null);
			// The bar image is full form width and 5 pixels high, made once and repainted each
			// update.
			progressImage = Image.createImage(getWidth(), 5);
			progressItemIndex = append(progressItem);
		}
		
		int progress = percentDone;
		// Checked after the bar is created, so an out-of-range value still leaves an empty bar on
		// the form.
		if (progress < 0 || progress > 100) {
			throw new IllegalArgumentException();
		}
		Graphics g = progressImage.getGraphics();
		int width = progressImage.getWidth();
		ProgressPainter.paint(g, 0, 0, width, progress);
		progressItem.setImage(progressImage);
	}
	
	/**
	 * Create an image item from the specified list entry.
	 * 
	 * @param item
	 * @return an image item.
	 */
	private final ImageItem createEntryItem(ListEntry item) {
		DetailItem entryItem = new DetailItem(this, true, 2);
		String label1 = ProfileManager.getInstance().getActiveProfile().getName();
		String label2 = item.getTitle();
		String[] labels = {
				label1, label2, null
		};
		entryItem.setLines(labels);
		entryItem.setIcon(AppSettings.iconFor(entryItem.getContentWidth(),
				entryItem.getContentHeight()));
		ImageItem ii = new ImageItem(null, null, Item.LAYOUT_EXPAND, null);
		int w = entryItem.getMinimumWidth();
		int h = entryItem.getMinimumHeight();
		// Only the RGB part of theme color 2 is kept; alpha is 0, making the background fully
		// transparent.
		int transparentBG = Theme.getColor(2) & 0x00FFFFFF;
		Image img = DirectUtils.createImage(w, h, transparentBG);
		Graphics g = img.getGraphics();
		// The item is drawn into an image, so the top entry is a static picture with no commands.
		entryItem.paint(g, w, h);
		entryItem.drawDetails(g);
		ii.setImage(img);
		return ii;
	}
	
}
