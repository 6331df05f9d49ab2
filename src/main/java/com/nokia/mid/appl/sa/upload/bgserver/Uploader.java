package com.nokia.mid.appl.sa.upload.bgserver;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;

import java.util.Timer;

import unnamed.ContactProfile;
import unnamed.DataFile;
import unnamed.FileItem;
import unnamed.IdResponse;
import unnamed.ImageUploader;
import unnamed.Log;
import unnamed.MetadataUploader;
import unnamed.ServerConfig;
import unnamed.UploadEntry;

/**
 * This class wraps the actual ImageUploader and is responsible for
 * sending progress notifications to client side.
 * 
 * It also handles uploading multiple posts and starts the progress notifier threads.
 */
public final class Uploader extends Thread implements UploadListener {

	private static final int CANCELLED = -3;
	private UploadEntry currentEntry = null;	
	private ClientConnection connection;
	private Timer progressTimer;
	private ProgressTask progressTask;
	
	/**
	 * Registers itself as the single listener, so a later client connection replaces this
	 * connection.
	 */
	public Uploader( ClientConnection connection ) {
		this.connection = connection;
		ClientConnection.setListener( this );
	}
	
	/**
	 * Uploads all entries in the EntryQueue starting from the entry that has highest priority.
	 */
	public final void run() {
		Log.info("[Uploader.run] uploading thread started ");										

		EntryQueue entryQueue = EntryQueue.getInstance();
		int returnStatus = 0;

		try
		{
			ImageScaler.openServer();
			
			// The queue is re-read on every pass. Failed entries are rewritten with state 0, and
			// getActiveEntry returns only states of 5 and above, so a failed entry is not picked
			// again.
			while( (currentEntry = entryQueue.getActiveEntry()) != null )
			{
				Log.info("[Uploader.run] ok, start to upload now ");
				returnStatus = uploadEntry(currentEntry);
				if(returnStatus != 0 && returnStatus != CANCELLED){
					// A nonzero status keeps the entry's files. Success removes the record
					// together with its files, and so does a cancel, so that the next pass does
					// not pick the cancelled entry again.
					entryQueue.changeEntryState( currentEntry, 0, false );
				} else {
					entryQueue.deleteEntry( currentEntry, true );
				}
				
				// The client is told the result only after the queue has been updated. A
				// cancelled entry is not reported as uploaded.
				if(returnStatus != CANCELLED)
					notifyEntryUploaded( currentEntry.getUploadId(), returnStatus );
				
				// give a little time to release to resources
				Log.info("[Uploader.run] wait a bit to release file connection and http connection" );
				try{ Thread.sleep( 500 ); } catch( Exception e ){}
			}
		} catch(Exception e){
			Log.info("[Uploader.run] error when uploading an entry " + e);
		}

		// Reached once no active entry is left or after an error.
		UploadControl.shutdown();
		Log.info("[Uploader.run] uploading thread ended");
	} 


	/**
	 * Posts all files in a entry object
	 * 
	 * @return error code,  zero if completed succesfully
	 */
	private int uploadEntry( UploadEntry entry ){

		int status = 0;
		int errorCount = 0;

		if( entry == null )
			return status;	

		startProgressNotifier();

		DataFile file = null;
		FileItem fileItem = null;
		
		String dataFilePath = entry.getDataFilePath();
		IdResponse idResponse = null;

		file = new DataFile( dataFilePath, new ContactProfile() );
		Log.info("[Uploader.uploadEntry] checking files to upload");

		// The loop runs while the state is 5 or more. cancelUploading drops it to 0 from another
		// thread, and -10 marks the end of the data file.
		entry.setState( 10 );

		while( entry.getState() >= 5 )
		{	
			//read data from entry file
			try{

				ContactProfile fileRecord = (ContactProfile)file.readNextDataObject( new ContactProfile() );

				if(fileRecord == null){
					// no more files, leave the loop
					entry.setState( -10 );
					continue;
				}
				else{
					Log.info("[Uploader.uploadEntry]  entry file found " );
				}
				
				fileItem = fileRecord.getFile();
				
			}
			catch( Exception e ) {
				Log.info( "[Uploader.uploadEntry] failed accessing " + entry.getDataFileName() );
				// fileItem keeps its previous value here, because the loop restarts before it is
				// used.
				continue;
			}

			Log.info( "[Uploader.uploadEntry] posting image " + fileItem.getName() );

			idResponse = null;
			try {

				ServerConfig info = entry.getInfo();
	            if(info == null){
	            	Log.info("[Uploader.uploadEntry] account is null! ABORT!");
	            	// The loop stops and status keeps whatever value it already had.
	            	break;
	            }
	            
				idResponse = ImageUploader.postImage( fileItem, entry, info.getCallbackUrl(), info.getToken(), null );

				if(idResponse == null){
					status = -1;
					break;
				}
			} catch (Exception e) {
				// Only the failed file is skipped. errorCount is never reset within an entry, so
				// the third failure of any files ends the entry.
				Log.error( "[Uploader.uploadEntry] postImage() failed: " + e);
				status = -2;
				Log.info( "[Uploader.uploadEntry]  error count " + errorCount );
				errorCount++;

				if(errorCount == 3)					
					break;				
			}
			
			// Checked after each post, so a cancel takes effect only once the current file has
			// been posted.
			if( entry == null || entry.getState() < 5 )
			{
				status = CANCELLED;
				break;				
			}

			// Compared by reference. The file counts as uploaded but no metadata is sent.
			if(idResponse == ImageUploader.noResult) {
				notifyProgress( entry.getUploadId() );
				continue;
			}
			
			// A metadata failure is only logged and never changes status.
			if(idResponse != null && idResponse.getSessionId() != null){
				Log.info("[Uploader.uploadEntry] next: sendMetadata()");
				try{
					if(!sendMetadata( entry, idResponse.getLocation() )){
						Log.info("[Uploader.uploadEntry] sending metadata failed.");
					}
				} catch (Exception e){
					Log.info("[Uploader.uploadEntry] sending metadata failed: " + e);
				}
			}
			Log.info( "[Uploader.uploadEntry] image uploaded with status " + status );
			// Once any post has thrown, status stays -2 because no later line resets it. No
			// further file_uploaded events are then sent for this entry.
			if( status != -2 ){			
				notifyProgress( entry.getUploadId() );
			}			
		}

				
		try{
			// Reached on every exit from the loop, including the breaks.
			file.shutdown();
		}catch( Exception e ){
			Log.info( "[Uploader.uploadEntry] closing " + entry.getDataFileName() + " failed!" );
		}

		// kill the progress dialog thread
		stopProgressNotifier();
		
		// Zero only if no post returned null or threw.
		return status;
	}
	
	/**
	 * Returns true even when the upload reports failure, after sending -1. Only an exception gives
	 * false, after sending -2. These events come in addition to the final one from run.
	 */
	private boolean sendMetadata(UploadEntry entry, String label){
		int id = entry.getUploadId();
		try{			
			if( !MetadataUploader.upload( entry, entry.getInfo().getToken(), label ) ){
				notifyEntryUploaded( id, -1 );				
			}
			return true;
		}catch( Exception e ){
			notifyEntryUploaded( id, -2 );
			Log.info( "[Uploader.sendMetadata] exception sending metadata " );
			return false;
		}
	}

	public final void cancelUploading(){
		Log.info( "[Uploader.cancelUploading] cancelling uploading entry" );
		if( currentEntry != null )
			currentEntry.setState( 0 );
	}

	/**
	 * Returns the id of the current entry
	 * @return the entry id, or -1 if there is no current entry
	 */
	public final int getCurrentEntryId(){
		if( currentEntry != null )
			return currentEntry.getUploadId();
		else
			return -1;
	}

	/**
	 * Notifies the client side with EntryUploaded event. 
	 * 
	 * @param entryId
	 * @param code Indicates possible error condition that occurred during upload
	 */
	private void notifyEntryUploaded( int entryId, int code ) {
		Log.info( "[Uploader.notifyEntryUploaded] entry id " + entryId + " errorCode "+ code );			
		// The upload state is recorded even when no client is connected.
		UploadControl.setUploadState(code);
		if( connection == null )
			return;				

		try{
			connection.notifyEntryUploaded( entryId, code );
		}
		catch( Exception e ){
			// client is disconnected
			Log.info( "[Uploader.notifyEntryUploaded] cannot notify client " + e );
			return;
		}			
	}

	private void notifyProgress( int entryId ) {		
		try{
			// An exception here, such as from a null currentEntry, is ignored so the client is
			// still notified.
			currentEntry.incrementFilesUploaded();
		}catch (Exception e) {
		}
		// check the connection		
		if( connection == null )
			return;			
		
		try {	
			connection.notifyFileUploaded( entryId );
		} catch (Exception e) {
			// client is disconnected			
			Log.info( "[Uploader.notifyProgress] cannot notify progress " );
			return;
		}
	}

	/**
	 * This timer is responsible of sending progress info to the client.
	 */
	public final void startProgressNotifier(){
		Log.info( "[Uploader.startProgressNotifier] start to notify " );
		
		try{
			if( currentEntry != null ){
				if( currentEntry.getBytesSent() > 0 ){
					connection.notifyUploadingEntryInfo( currentEntry.getUploadId(), currentEntry.getFilesUploaded() );
				}
			}
		}catch(Exception e ){
			Log.info( "[Uploader.startProgressNotifier]  exception " + e );
		}
		// Only one timer runs at a time. It fires immediately and then every 1500 ms.
		if( progressTimer == null && progressTask == null ){
			progressTimer = new Timer();
			progressTask = new ProgressTask( this );
			progressTimer.schedule( progressTask, 0, 1500 );			
		}		
	}

	public final void stopProgressNotifier(){
		if( progressTimer != null )
			progressTimer.cancel();
		// A cancelled java.util.Timer cannot be rescheduled, so both fields are cleared to let the
		// next start create a new one.
		progressTimer = null;
		progressTask = null;			
	}

	public final void notifyNewClientConnection( ClientConnection client ){
		Log.info("[Uploader.notifyNewClientConnection]  there is a new client connection");
		if( client == null )
			return;
		// Later notifications go to the new client, and the listener is registered again.
		connection = client;
		ClientConnection.setListener( this );
	}

	public final void notifyClientConnectionClosed(){
		Log.info( "[Uploader.notifyClientConnectionClosed] client has closed. " );
		// The connection field is kept. Later sends fail in checkConnected and are caught by the
		// callers.
		stopProgressNotifier();
	}

	final UploadEntry getEntry(){
		return currentEntry;
	}

	final ClientConnection getClientConnection(){
		return connection;
	}
}
