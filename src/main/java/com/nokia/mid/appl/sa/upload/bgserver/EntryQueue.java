package com.nokia.mid.appl.sa.upload.bgserver;

import java.io.IOException;
import java.util.Vector;

import unnamed.DataFile;
import unnamed.KeyComparator;
import unnamed.Log;
import unnamed.RecordSorter;
import unnamed.ContactProfile;
import unnamed.UploadEntry;

/**
 * Single shared instance. Each operation opens the file, works on it and closes it. The
 * synchronized methods lock the same monitor that QueueWaiter waits on.
 */
public final class EntryQueue
{	

	/**
	 * Opens entry file
	 */
	private final void openEntryFile(){
		// A new handle is opened for each operation, so none is held between calls.
		entryFile = new DataFile( queueFile, new UploadEntry() );
		entryFile.disableCompaction( false );
	}
	
	/**
	 * Closes the file handler
	 *
	 */
	private final void closeEntryFile(){
		try{
			entryFile.shutdown();
		}
		catch( IOException e ){
			Log.info( "[EntryQueue.closeEntryFile] closing " + queueFile + " failed!" );
		}

		// Cleared even when shutdown fails.
		entryFile = null;
	}
	

	public static final EntryQueue getInstance(){
		return instance;
	}
	
	/**
	 * Returns an active entry for uploading. The one with the highest priority
	 * @return the highest priority entry, or null if none found 
	 */
	public final synchronized UploadEntry getActiveEntry(){
		UploadEntry entry;
		
		try{			
			openEntryFile();
			
		 	// Sorted by state, descending, so the first record has the highest state.
		 	RecordSorter sortedFile = new RecordSorter( entryFile );
	        sortedFile.sort( comparator ); 

	        entry = new UploadEntry();

	        // reads the highest priority entry
	        if( sortedFile.firstRecord( entry ) == null ){
	        	Log.info( "[EntryQueue.getActiveEntry] no entry found from the file !" );
	        }
	        
	        closeEntryFile();

	        /**
	         * Check that the entry state is really a queued one. 
	         */
	        if( entry.getState() >= 5 ){

	        	Log.info( "[EntryQueue.getActiveEntry] found an active entry id " + entry.getUploadId() + " title " + entry.getName() + " state " + entry.getState() );
	        	
	        	return entry;
	        }
		}
		catch(IOException e){	
			Log.info( "[EntryQueue.getActiveEntry] accessing " + queueFile  + " failed! " + e);
		}
		catch( Exception e ){
		}
		
		Log.info( "[EntryQueue.getActiveEntry] no active entry found!" );
		
		return null;	
	}


	/**
	 * Adds a new entry to the queue
	 * @param newEntry
	 * @return status
	 */
	public final synchronized String addEntry( UploadEntry newEntry ){
		try{						
			openEntryFile();			
			entryFile.appendDataObject( newEntry,true );			
			closeEntryFile();
		}
		catch( Exception e ){
			Log.info( "[EntryQueue.addEntry] accessing " + queueFile + " failed! " + e );
			return "Failed";
		}
		
		return "OK";
	}

	/**
	 * Deletes an entry from the queue. The parameters defines whether the files for this
	 * entry should also be deleted
	 * @param entry
	 * @param deleteFiles
	 * @return false if the record could not be removed
	 */
	public final synchronized boolean deleteEntry( UploadEntry entry, boolean deleteFiles ){
		try{
			openEntryFile();
			entryFile.deleteDataObject( entry );
			closeEntryFile();
		}
		catch( Exception e ){
			Log.info( "[EntryQueue.deleteEntry] accessing " + queueFile + " failed!" + e );
			// If the record cannot be removed, the files are left untouched.
			return false;
		}

		// delete the files as well
		if(!deleteFiles)
			return true;

		// data file
		String fileName = entry.getDataFilePath();

		Log.info("[EntryQueue.deleteEntry] deleting image file " + fileName );
		
		// The backup file is handled only when a data path is present. Each file's failure is
		// logged separately, so one does not skip the other.
		if( fileName != null && fileName.length() != 0 ){
			try{
				DataFile file = new DataFile( fileName, new ContactProfile() );
				file.commit();
				file.shutdown();
			}catch( Exception e ){
				Log.info( "[EntryQueue.deleteEntry] accessing " + fileName + " failed" );
			}		
			try{ // backup
				DataFile file = new DataFile( entry.getBackupFilePath(), new ContactProfile() );
				file.commit();
				file.shutdown();
			}catch( Exception e ){
				Log.info( "[EntryQueue.deleteEntry] accessing " + entry.getBackupFilePath() + " failed" );
			}
		}
		return true;
	}

	/**
	 * Changes and entry's state to the given state. The entry is deleted and written back 
	 * to the queue. 
	 * @param entry
	 * @param state
	 * @param deleteFiles - Whether the entry's files are deleted as well
	 */
	public final synchronized String changeEntryState( UploadEntry entry, int state, boolean deleteFiles ){
		if( entry == null )
			return "Failed";
				
		// State changes are a delete followed by an append, so the entry moves to the end of the
		// file. State -5 removes it without re-adding. If the delete fails, nothing is appended;
		// if the append fails, the entry stays removed. Both return "Failed".
		if( !deleteEntry( entry, deleteFiles ) )
			return "Failed";

		try{
			if( state != -5 ) {
				openEntryFile();
				entry.setState( state );
				entryFile.appendDataObject( entry, true );
				closeEntryFile();
			}
		}
		catch( Exception e ){
			Log.info( "[EntryQueue.changeEntryState] accessing " + queueFile + " failed" );
			return "Failed";
		}
		return "OK";
	}

	/**
	 * Creates a waiter thread, whos job is to keep the uploading thread
	 * from running while user is modifying the upload queue. 
	 *
	 */
	public final synchronized void startQueueWaiter() {
		waiter = new QueueWaiter( this );
		waiter.start();
	}
	
	public final void wakeWaiters(){
		// Wakes the QueueWaiter before its 5 s timeout. Not synchronized: the waiter holds this
		// instance's monitor.
		QueueWaiter w = waiter;
		if( w != null ){
			synchronized( w ){
				w.notifyAll();
			}
		}
	}	
	
	/**
	 * Sets all uploading entries to waiting state.
	 */	
	public final synchronized void pauseAllUploading(){
		UploadEntry entry = new UploadEntry();
		int pauseCount = 0;
		
		openEntryFile();
		
		try{
			// The entries are collected first, since deleting and appending reorder the index
			// being walked.
			Vector active = new Vector();
			while( (UploadEntry)entryFile.readNextDataObject( entry ) != null ){
				if( entry.getState() >= 5 ){
					active.addElement( entry );
					entry = new UploadEntry( entry );
				}				
			}
			// Every entry with a state of 5 or more is rewritten with state 0, so
			// getActiveEntry no longer returns it.
			for( ; pauseCount < active.size(); pauseCount++ ){
				entry = (UploadEntry)active.elementAt( pauseCount );
				entryFile.deleteDataObject( entry );
				entry.setState( 0 );
				entryFile.appendDataObject( entry, false );
			}
			
			entryFile.close();
		}
		catch( Exception e ){
			Log.info("[Control.pauseAllUploading] error pausing the upload entries " +  e );			
		}

		Log.info("[EntryQueue.pauseAllUploading]  " +  pauseCount + " entries were paused" );
		
		closeEntryFile();
	}
	
	private DataFile entryFile = null;
	private QueueWaiter waiter = null;
	private static String queueFile = UploadEntry.PRIVATE_DIR + "upload_entries.dat";
	private static KeyComparator comparator = new EntryStateComparator();
	private static EntryQueue instance = new EntryQueue();
}
