/*
 * Single upload queue that adds, saves and cancels upload entries on top of UploadQueue.
 * getInstance creates it once, stores the connection in the shared client field, then loads saved
 * entries, starts the queue and checks for deleted images. reset clears the instance so it can be
 * created again. Each change moves an entry to a numeric state and persists it through saveEntry.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.ServerConnection;

public final class UploadHandler extends UploadQueue {

	private static UploadHandler instance = null;
	
	public static UploadHandler getInstance(ServerConnection connection)
	{
		if (instance == null)
		{
			instance = new UploadHandler();
			client = connection;
			
			instance.load();
			instance.start();
			instance.checkDeletedImages();
		}
		else
		{
			// A second call before reset throws instead of returning the existing instance.
			throw new IllegalStateException();
		}
		
		return instance;
	}
	
	private UploadHandler()
	{
		super();
	}
	
	public final void reset()
	{
		super.reset();
		instance = null;
	}

	/**
	 * Adds a new entry to the queue after which the upload is attempted
	 */
	public final boolean startUpload(UploadEntry entry)
	{
		if (entry.getInfo() == null)
		{
			throw new IllegalStateException();
		}

		Log.log("[UploadHandler.startUpload] "+entry.getName());

		boolean added = addEntry(entry);
		if (entry.isStarted())
		{
			return true;
		}

		// The entry gets state 5 when nextUpload returns an entry, and state 10 when it returns
		// null.
		boolean hasQueue = nextUpload() != null;
		if (hasQueue)
		{
			changeState(entry, 5);
		}
		else
		{
			// a new queue
			changeState(entry, 10);
		}

		Log.log("[UploadHandler.startUpload] entries has "+entries.size()+
			" entries and this is "+added);

		saveEntry(entry, added);

		return true;
	}

	public final boolean saveUpload(UploadEntry entry)
	{
		if (entry.getInfo() == null)
		{
			throw new IllegalStateException();
		}

		try
		{
			boolean added = false;
			// An entry already in the queue is reset to state 0 and re-added; an unknown one must
			// already be in state 0.
			if (findEntryById(entry.getUploadId()) != null)
			{
				entry.setState(0);
				entry.reset();
				added = addEntry(entry);
			}
			else
			{
				if (entry.getState() != 0)
				{
					// Thrown inside the try, so the catch turns it into a false return.
					throw new IllegalStateException();
				}
			}

			if (!saveEntry(entry, added))
			{
				return false;
			}
		}
		catch (Exception e)
		{
			Log.log("[UploadHandler.saveUpload] exception "+e);
			return false;
		}

		return true;
	}

	public final boolean cancelUpload(UploadEntry entry)
	{
		Log.log("[UploadHandler.cancelUpload] total entries="+size());

		if (findEntryById(entry.getUploadId()) == null)
		{
			Log.log("[UploadHandler.cancelUpload] upload entry with id "+
				entry.getUploadId()+" is not in queue ");
			return false;
		}

		switch (entry.getState())
		{
			case 0:
			case 5:
			case 9:
			case 10:
				entry.reset();
				// When changeState reports false, the method returns true without saving.
				if (!changeState(entry, 0))
				{
					Log.log("[UploadHandler.cancelUpload] entry already paused");
					return true;
				}

				break;
			default:
				Log.log("[UploadHandler.cancelUpload] " +
					"ignoring cancel as entry is deleted|uploaded|in invalid state");
				return true;
		}

		boolean added = false;
		Log.log("[UploadHandler.cancelUpload] ---------- entries has "+
			entries.size()+" and this is "+added);

		return saveEntry(entry, added);
	}

	public final synchronized void cancelAll()
	{
		for (int i = entries.size() -1; i >= 0; --i)
		{
			try
			{
				// Rechecks the bound on each pass in case the list shrank since the loop began;
				// exceptions for one entry are logged so the rest still get cancelled.
				if (i >= entries.size())
				{
					continue;
				}

				UploadEntry entry = (UploadEntry)entries.elementAt(i);

				int state = entry.getState();
				if (state != -5 && state != -10 && state != 0)
				{
					cancelUpload(entry);
				}
			}
			catch (Exception e)
			{
				Log.log("[UploadHandler.cancelAll] entries[i]: "+e);
			}
		}
	}
}
