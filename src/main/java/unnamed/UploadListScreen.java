package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;
import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

/**
 * Lists the files of one upload entry that are not yet uploaded, with the current file first.
 */
public final class UploadListScreen extends ImageStateHandler implements EventCallback
{
	private UploadEntry entry;

	public UploadListScreen(UploadEntry entry, boolean canCancel)
	{
		super((short) 108, null);

		if (canCancel)
		{
			addCommand(new IdCommand(
				(short) 40, (short) 12,
				Command.OK, 1));
		}

		addCommand(new IdCommand((short) 39,
				(short) 3, Command.CANCEL, 1));

		populate(entry);
	}

	private void populate(UploadEntry entry)
	{
		this.entry = entry;
		updateTitle();
		clearItems();

		Vector files = entry.getFiles();

		// Add the files not yet uploaded
		int filesUploaded = entry.getFilesUploaded();
		// More uploaded files than files in the entry is rejected.
		if (filesUploaded > files.size())
		{
			throw new IllegalStateException();
		}

		Image waitIcon = ImageScaler.loadResourceImage(
			"/qgn_list_large_image_wait.png");

		// List item k shows file filesUploaded + k.
		for (int i = filesUploaded; i < files.size(); ++i)
		{
			ContactProfile file = (ContactProfile)files.elementAt(i);
			ResultItem item = createItem(file, null);

			item.setBackground(waitIcon);

			// force items to set up the layout now
			item.refreshLabels();

			addItem(item);
		}

		// select the first after refresh
		if (size() > 0)
		{
			onStateChanged(entry, (ListItem)get(0));
		}
	}

	public final UploadEntry getEntry()
	{
		return entry;
	}

	private final void updateTitle()
	{
		String template = TextResources.getString(104);

		// Shows the number of the file in progress. For example, 2 of 5 uploaded gives "3" and
		// "5".
		setTitle(DataFile.replaceTokens(new String[] {
			"%0U", Integer.toString(entry.getFilesUploaded()+1),
			"%1U", Integer.toString(entry.getFilesTotal()) }, template));
	}

	public final void handle(byte eventType, byte result, UploadEntry entry)
	{
		// With the shown entry in a negative state the list is rebuilt from the incoming entry.
		// Otherwise, events for other entries are ignored.
		if (this.entry.getState() < 0)
		{
			this.entry = null;
			populate(entry);
		}
		else if (!this.entry.equals(entry))
		{
			return;
		}

		if (eventType == 2)
		{
			cancelAnimation();

			int original = size();
			int current = entry.getFilesTotal() - entry.getFilesUploaded();

			// remove finished uploads from the top of the list
			while (original > current)
			{
				removeItem(0);
				--original;
			}

			updateTitle();
			if (size() > 0)
			{
				onStateChanged(entry, (ListItem)get(0));
			}
		}
		else if (eventType == 1 &&
			size() > 0)
		{
			onStateChanged(entry, (ListItem)get(0));
		}
	}

	public final void finish()
	{
	}
}
