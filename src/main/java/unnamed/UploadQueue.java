/*
 * Keeps the in-memory queue of upload entries, restores it in load from an entries data file plus
 * one backup file per entry, and tells the static ServerConnection client about deletions and new
 * entries. ServerConnection callbacks (file uploaded, bytes uploaded, entry uploaded, entry info)
 * are matched to entries by upload id and turned into state changes and EventCallback.handle
 * notifications for the registered listener. Most state changes go through changeState, which
 * notifies the listener; load, removeEntries, saveEntry and onBytesUploaded also call setState
 * directly. load registers this object as the ServerConnection listener only after the vector is
 * filled.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.ServerConnection;
import com.nokia.mid.appl.sa.upload.fgclient.UploadStatusListener;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Holds the queued UploadEntry objects and receives upload status callbacks from ServerConnection.
 * Methods that change entries synchronize on this object. When the queue is empty, entries may be
 * null, so size() counts null as 0.
 */
public class UploadQueue extends Thread
	implements UploadStatusListener {
	
	private static final String entriesFile = UploadEntry.PRIVATE_DIR + "upload_entries.dat";

	private EventCallback listener = null;
	protected Vector entries = null;
	/**
	 * Shared by all instances and used without a null check, so it must be assigned before any
	 * method that calls it runs.
	 */
	protected static ServerConnection client;

	public synchronized void reset() {
		// Dropping entries empties the queue as far as size() and the finders are concerned.
		listener = null;
		entries = null;
	}


	public final void setListener(EventCallback listener) {
		this.listener = listener;
	}


	public final synchronized boolean hasPending() {
		boolean hasPending = false;

		// True as soon as any entry reports isStarted; an empty or null queue gives false.
		for(int i = size() - 1; i >= 0; --i) {
			UploadEntry entry = (UploadEntry) entries.elementAt(i);

			if (entry.isStarted()) {
				hasPending = true;
				break;
			}
		}

		return hasPending;
	}

	public final synchronized boolean deleteUpload(UploadEntry entry) {
		// changeState skips its in-queue check for -5, so the entry can still be marked after it
		// has been removed here.
		if (!removeEntry(entry)) {
			Log.warn("[UploadQueue.deleteUpload] entry is not in queue!");
		}

		// -5: deleted
		if (!changeState(entry, -5)) {
			Log.warn("[UploadQueue.deleteUpload] entry is already DELETED!");
		}
		// The client is told -5 even when the entry was absent or already deleted, and the method
		// returns true in every case.
		client.updateEntryState(entry.getUploadId(), -5);
		return true;
	}


	public final int size() {
		return entries == null ? 0 :entries.size();
	}


	public final int countEntries(ServerConfig config) {
		UploadEntry[] arr = findEntries(config);
		return arr == null ? 0 : arr.length;
	}


	public final synchronized UploadEntry[] findEntries(ServerConfig config) {
		if (size() == 0) {
			return null;
		}

		return collectEntries(config, 0, 0);
	}


	/**
	 * n counts matches so far; the call that passes the last element allocates n slots, and each
	 * matching call fills slot n on return, so matches at indexes 0 and 2 come back as a
	 * two-element array in queue order. No match gives null. Matching uses matchesKey, unlike
	 * removeEntries, which uses equals.
	 */
	private final UploadEntry[] collectEntries(ServerConfig config, int n, int i) {
		for(; i < size(); ++i) {
			UploadEntry entry = (UploadEntry) entries.elementAt(i);

			if (entry.getInfo().matchesKey(config)) {
				UploadEntry[] arr = collectEntries(config, n + 1, i + 1);
				arr[n] = entry;
				return arr;
			}
		}
		return n == 0 ? null : new UploadEntry[n];

	}


	/**
	 * Walks backwards so that removeElementAt never shifts an index not yet visited. Entries are
	 * matched with equals, marked -5 directly and removed without notifying the listener; the
	 * client is told -5 for each.
	 */
	public final synchronized int removeEntries(ServerConfig config) {
		int removed = 0;

		for(int i = size() - 1; i >= 0; --i) {
			UploadEntry entry = (UploadEntry) entries.elementAt(i);

			if (entry.getInfo().equals(config)) {
				entry.setState(-5);
				entries.removeElementAt(i);
				client.updateEntryState(entry.getUploadId(), -5);
				++removed;
			}
		}
		return removed;
	}


	protected final void load() {
		Log.trace("[UploadQueue.load] loading saved upload entries ");
		
		// The client gets start and stop notifications around the whole load.
		client.notifyStartLoadingEntry();
		Vector loaded = new Vector();
		DataFile file = new DataFile(entriesFile, new UploadEntry());
		while (true) {
			UploadEntry entry = null;
			try{
				// A read failure is logged and leaves entry null, which ends the loop the same way
				// the end of the file does.
				entry = (UploadEntry)file.readNextDataObject(new UploadEntry());
			}
			catch (Exception exc) {
				Log.trace(
				"[UploadQueue.load] error loading the entry file "
				+ exc);
			}

			if (entry == null) {
				try {
					// Shutdown is tried a second time if the first attempt throws.
					file.shutdown();
				}
				catch (Exception ignore) {
					try {file.shutdown();}
					catch (Exception ignore2) {}
				}
				// The vector is replaced only once reading has finished, so the old contents stay
				// visible until then.
				entries = loaded;
				Log.trace("[UploadQueue.load] loaded "+entries.size()+" entries.");
				ServerConnection.setListener(this);
				client.notifyStopLoadingEntry();
				return;
			}

			// The original state is kept in this local and put back before the entry is queued, so
			// the 0 holds only while files are added.
			int state = entry.getState();
			// entries saved in a positive state are loaded back in state 0
			if (state > 0) {
				entry.setState(0);
			}

			Log.trace(
			"[UploadQueue.load] loading entry images... ");
			DataFile backupFile = new DataFile(entry.getBackupFilePath(), new ContactProfile());
			try{
				// Files are read from the backup file only for non-negative states, until it
				// returns null.
				while (state >= 0) {
					ContactProfile temp = (ContactProfile) backupFile.readNextDataObject(new ContactProfile());

					if (temp == null) {
						break;
					}

					entry.addFile(temp, false);
				}
			}
			catch (Exception ex) {
				Log.trace(
				"[UploadQueue.load] error loading image from file " +ex);
			}
			try{
				backupFile.shutdown();
			}catch(Exception e2){
				try{backupFile.shutdown();}
				catch(Exception e3){}
			}

			// entries with a negative state or without files are dropped
			if (state >= 0 && entry.getFiles() != null
					&& entry.getFiles().size() > 0) {
				entry.setState(state);
				loaded.addElement(entry);
				Log.trace("[UploadQueue.load] loaded entry "+ entry.getUploadId() + " state " + entry.getState());
			}
		}
	}

	protected final synchronized boolean changeState(UploadEntry entry, int state){
		if (entry == null) {
			Log.warn("[UploadQueue.changeState] entry parameter is null!");
			return false;
		}

		// Any target other than -5 requires the entry to be in the queue by id; a target equal to
		// the current state returns false and sends no notification.
		if (state != -5
				&& findEntryById(entry.getUploadId()) == null) {
			Log.warn("[UploadQueue.changeState] the entry parameter is not in the queue!");
			return false;
		}

		if (entry.getState() == state) {
			return false;
		}
		Log.trace("[UploadQueue.changeState] "+entry.getState()+"->"+state);
		entry.setState(state);

		if(listener!=null){
			listener.handle((byte) 1, (byte) 0, entry);
		}
		return true;
		}

		public final synchronized UploadEntry nextUpload() {
			if (size() == 0) {
				return null;
			}

			UploadEntry first = null;
			// An entry reporting isDone is returned at once from anywhere in the queue; otherwise
			// the first entry in state 5 is returned, or null.
			for(int i = 0; i < entries.size(); ++i) {
				UploadEntry entry = (UploadEntry) entries.elementAt(i);

				if (entry.isDone()) {
					return entry;
				}

				if ((first == null) && (entry.getState() == 5)) {
					first = entry;
				}
			}

			return first;
		}

		public final synchronized void checkDeletedImages() {
			Log.trace("[UploadQueue.checkDeletedImages] start check");
			if (size() == 0) {
				return;
			}

				for(int i = 0; i < entries.size(); ++i) {
					UploadEntry entry = (UploadEntry) entries.elementAt(i);
					Vector files = entry.getFiles();
					if (files == null) {
						continue;
					}

					int j = 0;
					while (j < files.size()) {
						ContactProfile item = (ContactProfile) files.elementAt(j);

						// ensure file still exists
						FileItem file = item.getFile();

						FileConnection fc = null;
						try {
							// Each file is opened read-only just to test that it exists; an
							// IOException keeps the file in the list.
							fc = (FileConnection) Connector.open(file.getUrl(), Connector.READ);
							if (!fc.exists()) {
								// file has been deleted - remove it; the next file moves to index j
								Log.trace(
								"[UploadQueue.checkDeletedImages] entry " + i
								+ ", image " + j + " deleted");
								files.removeElementAt(j);
								continue;
							}
						}
						catch(IOException e) {
						}
						finally {
							// The finally block also runs for the continue after a removal, so the
							// connection is closed on every path.
							if (fc != null) {
								try {
									fc.close();
								}
								catch(IOException e) {
								}
							}
						}
						// j advances only when the file was kept.
						++j;
					}
				}
		}


		protected final synchronized boolean addEntry(UploadEntry entry) {
			if (entries == null) {
				entries = new Vector(1);
			}

			// An entry already present by equals is refused and reported as false.
			if (entries.indexOf(entry) == -1) {
				entries.addElement(entry);

				if (entry.isStarted()) {
					// notify needs this object's monitor, which the synchronized method holds; it
					// wakes a thread waiting on this queue.
					notify();
				}
				return true;
			}
		  return false;
		}

		private synchronized boolean removeEntry(UploadEntry entry) {
			if (entries == null || !entries.removeElement(entry)) {
				return false;
			}

			if (entries.size() == 0) {
				// Nulling the vector keeps the empty-queue form that size() and findEntryById
				// check for.
				entries = null;
				System.gc();
			}
			return true;
		}

		/**
		 * With isNew false, the client must first accept -5 for the old id, and local state is
		 * left untouched if it refuses. The copy keeps the id its constructor generated, which is
		 * read before copyFrom overwrites it. Files are written to the data file, then the view is
		 * refreshed, then the backup file is written, and finally the client's notifyNewEntry
		 * result is returned.
		 */
		protected final boolean saveEntry(UploadEntry entry, boolean isNew) {
			Log.trace("[UploadQueue.saveEntry] ---- entry id= " + entry.getUploadId() + " state= "
							  + entry.getState()+" is "+(isNew?"NEW":"OLD"));

			UploadEntry e;
			if (!isNew) {
				// an existing entry is replaced by a copy with a new id
				if (!client.updateEntryState(entry.getUploadId(), -5)) {
					return false;
				}
				e = new UploadEntry();
				int newId = e.getUploadId();
				e.copyFrom(entry);
				e.setUploadId(newId);
				entry.setState(-5);
				removeEntry(entry);
				entry=null;//not use this entry anymore, start using the new one
				addEntry(e);
			}
			else {
				e = entry;
			}

				Vector files;
				// The same file list is written twice, first to the data file and then to the
				// backup file that load reads; a failed write returns false and skips everything
				// after it, including notifyNewEntry.
				DataFile datafile = null;
				DataFile backupfile = null;
				try {
					datafile = new DataFile(e.getDataFilePath(), new ContactProfile());
					files = e.getFiles();
					Log.trace("[UploadQueue.saveEntry] writing image list file ");
					for (int i = 0; i < files.size(); ++i) {
						datafile.appendDataObject((ContactProfile) files.elementAt(i), false);
					}

					datafile.shutdown();
					// already closed
					datafile = null;
				}
				catch(Exception ex) {
					Log.trace(
					"[UploadQueue.saveEntry] saving image entries to "+ e.getDataFilePath()+" failed!! "+ex);
					removeEntry(entry);
					return false;
				}
				finally {
					try {
						if (datafile != null) {
							datafile.shutdown();
						}
					}
					catch(Exception ignore) {
					}
				}

				Log.trace("[UploadQueue.saveEntry] now refreshing views ");
				if (listener != null) {
					Log.trace("[UploadQueue.saveEntry]  update the view");
					listener.finish();
				}

				try {
					backupfile = new DataFile(e.getBackupFilePath(), new ContactProfile());
					files = e.getFiles();
					Log.trace("[UploadQueue.saveEntry] writing backup image list file ");
					for (int i = 0; i < files.size(); ++i) {
						backupfile.appendDataObject((ContactProfile) files.elementAt(i), false);
					}

					backupfile.shutdown();
					// already closed
					backupfile = null;
				}
				catch(Exception ex) {
					Log.trace(
					"[UploadQueue.saveEntry] saving image entries to "+ e.getBackupFilePath()+" failed!! "+ex);
					removeEntry(entry);
					return false;
				}
				finally {
					try {
						if (backupfile != null) {
							backupfile.shutdown();
						}
					}
					catch(Exception ignore) {
					}
				}

				/*notify new entry to daemon*/
				Log.trace("[UploadQueue.saveEntry] notify new entry id=" + e.getUploadId() + " state= "
								  + e.getState()+" that has numOfFiles="+e.getFilesTotal());
				return client.notifyNewEntry(e.toBytes());

		}

		private final synchronized boolean resetEntry(UploadEntry entry) {
			changeState(entry, 0);
			// The listener first gets the state notification from changeState, if the state
			// changed, then the reset notification with -2.
			entry.reset();
			if (listener != null) {
				listener.handle((byte) 1, (byte) -2, entry);
			}
			return true;
		}


		public void resumeUploads(){}

		protected final UploadEntry findEntryById(int uploadId) {
			if (entries == null || entries.size() == 0) {
				return null;
			}

			for(int i = 0; i < entries.size(); ++i) {
				UploadEntry entry = (UploadEntry) entries.elementAt(i);
				// Null elements are skipped; the first entry with the id wins.
				if (entry != null && uploadId == entry.getUploadId()) {
					return entry;
				}

			}
			return null;
		}

		public final void onFileUploaded(int id) {
			Log.trace("[UploadQueue.handleFileUploaded]  handle file uploaded");
			UploadEntry uploadingEntry = findEntryById(id);
			uploadingEntry.onFileUploaded();

			// The listener receives a fresh lookup of the same id after the entry has counted the
			// file.
			if (listener != null) {
				listener.handle((byte) 2, (byte) 0, findEntryById(id));
			}
		}


		public final void onEntryUploaded(int uploadId, String msg, int errorCode) {
			Log.trace("[UploadQueue.handleEntryUploaded] entry uploaded " + msg);
			UploadEntry uploadingEntry = findEntryById(uploadId);

			// Messages are compared ignoring case; a message other than failed or OK, or a failure
			// code other than -1 or -2, changes nothing.
			if (msg.equalsIgnoreCase("failed")) {
				switch(errorCode) {
					case -1:
						// Code -1 returns the entry to state 0, then sends the listener a separate
						// notification carrying -1 after the state one.
						changeState(uploadingEntry, 0);
						if (listener != null) {
							listener.handle((byte) 1, (byte) -1, uploadingEntry);
							Log.trace("[UploadQueue.notifyUnauthorized] LISTENER NOTIFIED");
						}
						break;
					case -2:
						if (uploadingEntry != null) {
							resetEntry(uploadingEntry);
						}
						break;
					case 0:
						break;
				}
			}
			else if (msg.equalsIgnoreCase("OK")) {
				if (uploadingEntry != null) {
					// The listener sees the -10 change before deleteUpload removes the entry and
					// marks it -5.
					changeState(uploadingEntry, -10);
					deleteUpload(uploadingEntry);
				}
			}
		}


		public final void onBytesUploaded(int uploadId, long bytes) {
			UploadEntry upentry = findEntryById(uploadId);
			if (upentry == null) {
				Log.trace(
				"[UploadQueue.handleUploadProgressInfo] no entry with id "
				+ uploadId + " found");
				return;
			}

			// 10: upload in progress
			if (upentry.getState() != 10) {
				// The state is set directly rather than through changeState, and the listener is
				// told only on a callback that finds another state.
				upentry.setState(10);
				if (listener != null) {
					listener.handle((byte) 1, (byte) 0, upentry);
				}
			}

			// Exceptions from refreshProgress and from the listener are caught here, so none reach
			// the ServerConnection caller.
			try {
				upentry.refreshProgress(bytes);
			}
			catch(Exception ex) {
				Log.trace(
				"[UploadQueue.handleUploadProgressInfo] exception "
				+ ex);
			}

			try {
				if (listener != null) {
					listener.handle((byte) 3, (byte) 0, upentry);
				}
			}
			catch(Exception ex) {
			}
		}


		public final void onUploadingEntryInfo(int uploadId, int filesUploaded) {
			UploadEntry upentry = findEntryById(uploadId);
			// Counts for unknown ids are ignored.
			if (upentry == null) {
				return;
			}
			upentry.setFilesUploaded(filesUploaded);
		}


}
