package com.nokia.mid.appl.sa.upload.bgserver;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;
import com.nokia.mid.s40.bg.BGUtils;

import unnamed.Log;
import unnamed.UploadEntry;

/**
 * Single instance whose state is held in static fields, so the static entry points share one
 * uploader, client handler and status indicator.
 */
public final class UploadControl {
	/**
	 * Timeout passed to wait() in changeEntryState, in milliseconds.
	 */
	private static final int CANCEL_TIMEOUT = 500;
	private static Uploader uploadThread = null;
	private static UploadControl instance = null;
	private static UploadClientHandler clientHandler;
	private static StatusIndicatorHandler statusIndicator;

	// feeds new entries to be uploaded and other command messages from
	// foreground thread to uploading thread.
	public static UploadControl getInstance(UploadBGApp bgServer) {
		// Only the first call constructs; the bgServer passed on later calls is ignored.
		if (instance == null) {
			instance = new UploadControl(bgServer);
		}
		return instance;
	}

	private UploadControl(UploadBGApp bgServer) {
		BGUtils.setIEServerResident(true);

		/**
		 * Make sure everything is paused by default
		 */
		EntryQueue.getInstance().pauseAllUploading();

		// create connection handler
	    try
	    {
	        // A failure to create or start the handler is only logged, and the constructor still
	        // completes.
	        clientHandler = new UploadClientHandler(this);
	        Log.debug("[Control.initialize] created client handler ");

		// start listening to the server port

	        clientHandler.start();
	        Log.debug("[Control.initialize] server opened ");

	    } catch (Exception e) {
	        Log.debug("[Control.initialize] exception creating client handler "+e);
	    }
	}

	public static void restartUpload() {
		if (uploadThread != null) {
			uploadThread.stopProgressNotifier();
		}
		// create new handler
		clientHandler.createHandler(UploadClientHandler.getConnection().getConnection());
	}

	public static void pauseUpload() {
		// get the current id being uploaded
		int id = -1;
		// An id of -1 means no entry is being uploaded, and id stays -1 when there is no uploader.
		if (uploadThread != null) {
			id = uploadThread.getCurrentEntryId();
		}

		// if an entry is being uploaded, start the progress notifier
		if (uploadThread != null && id != -1)
			uploadThread.startProgressNotifier();

	}

	public static String handleNewEntry(byte[] entryBytes) {
				 
		Log.debug("[Control.handleNewEntry] a new entry coming");
		// "Failed" is returned for null or empty input and for any exception below.
		String status = "Failed"; // indicates to the client that add failed..
		try {
			if (entryBytes == null || entryBytes.length==0)
				return status;

			UploadEntry entry = new UploadEntry(entryBytes);

			entry = new UploadEntry(entryBytes);
			// The status string from the queue is passed back to the client unchanged.
			status = EntryQueue.getInstance().addEntry(entry);
			// possibly start the uploader unless it is already running
			   //needs to be called even if addEntry had some problems
				ensureUploadRunning();

		} catch (Exception e) {

		}
		return status;

	}

	public final String changeEntryState(int entryId, int state) {
		Log.debug("[Control.changeEntryState] change entry state ");
		String status = "Failed"; // indicates to the client that the change failed..
		// Only the upload id is set on this entry before it goes to the queue.
		UploadEntry entry = new UploadEntry();
		entry.setUploadId(entryId);
		// Cancel the upload first if this entry is current, then pause once for at most
		// CANCEL_TIMEOUT; the state change goes ahead even if the upload is still running.
		try {

			// if the entry is uploading we need to cancel that first
			if (uploadThread != null && uploadThread.isAlive()
					&& uploadThread.getCurrentEntryId() == entryId) {
				Log.debug("[Control.changeEntryState] entry id" + (entryId)
						+ " is being uploaded, cancel first ");
				uploadThread.cancelUploading();
				uploadThread.stopProgressNotifier();
			}
			// wait some till cancel has taken place
			if (uploadThread != null && uploadThread.isAlive()
					&& uploadThread.getCurrentEntryId() == entryId) {
				// wait a bit
				try {
					Log.debug("[Control.changeEntryState] uploading in progress, wait a bit... ");
					// wait() needs the monitor of this; here it serves as a bounded pause.
					synchronized (this) {
						wait(CANCEL_TIMEOUT);
					}
				} catch (Exception ex) {
				}
			}

			status = EntryQueue.getInstance().changeEntryState(entry, state,true);
			// states 5 and above make sure the uploader is running
			if (state >= 5)
				ensureUploadRunning();

		} catch (Exception e) {

		}
		return status;
	}

	public static void resumeUpload() {
		try {
			EntryQueue.getInstance().wakeWaiters();

			// if an entry is being uploaded, start the progress notifier
			if (uploadThread != null && uploadThread.isAlive()
					&& uploadThread.getCurrentEntryId() != -1)
				uploadThread.startProgressNotifier();
		} catch (Exception e) {

		}

	}

	private static void ensureUploadRunning() {
		try {
			// The uploader is created lazily and started only if it is not already alive.
			if (uploadThread == null)
				uploadThread = new Uploader(UploadClientHandler.getConnection());

			if (uploadThread.isAlive() == false)
				uploadThread.start();

			// update the status indicator

			if (statusIndicator == null) {
				// The indicator is activated only when it is first created here; setUploadState
				// creates one without activating it.
				statusIndicator = new StatusIndicatorHandler();
				statusIndicator.setIndicatorActive(true);
			}

			// State 0 is sent on every call, even when the uploader was already running.
			setUploadState(0);

		} catch (Exception e) {

		}

	}

	public static final void shutdown() {
		// if any thread running, kill it
		if (uploadThread != null)
			uploadThread.stopProgressNotifier();

		// Clearing the reference makes the next ensureUploadRunning build a new Uploader.
		uploadThread = null;

		// close the image scaler server
		ImageScaler.closeServer();
		// update the status indicator; ensureUploadRunning creates it only after starting the
		// uploader, which can end first
		if (statusIndicator != null)
			statusIndicator.setIndicatorActive(false);

	}

	public static final void setUploadState(int state) {
		// Created lazily without setIndicatorActive, unlike in ensureUploadRunning.
		if (statusIndicator == null)
			statusIndicator = new StatusIndicatorHandler();
		statusIndicator.updateStatus(state);
	}

}
