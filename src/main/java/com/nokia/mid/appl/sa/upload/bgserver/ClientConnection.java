/*
 * Serves one UI client over a local message connection. Each incoming event is parsed for its name
 * and trans_id and routed to a handler that adds a status to a reply echoing both; the reply is
 * then sent back. The synchronized notify methods push progress and result events to the same
 * client without a request. Static state is shared: create replaces the current instance and
 * informs the listener, clientConnected gates sending, and transId is overwritten by incoming
 * events and advanced for outgoing ones.
 */
package com.nokia.mid.appl.sa.upload.bgserver;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;

import unnamed.BebWriter;
import unnamed.BinaryXmlReader;
import unnamed.Log;
import unnamed.MethodNotRecognizedException;
import unnamed.ProtocolClient;

/**
 * 	INTERNAL: Communicates to the client side.Waits for messages from ui and handles received messages. 
 */
public final class ClientConnection extends ProtocolClient {
	private UploadControl control;
	/**
	 * Each incoming event overwrites this with its trans_id; each outgoing notification then takes
	 * the current value and advances it through nextTransId.
	 */
	private static int transId = 1;
	/**
	 * Set by the constructor and cleared after ui_closed. While false, checkConnected makes the
	 * notify methods throw IOException and onMessage skips sending its reply.
	 */
	private static boolean clientConnected = false;
	private static ClientConnection instance = null;
	private static UploadListener listener;
	
	public static ClientConnection create( LocalMessageProtocolConnection connection, UploadClientHandler clientHandler, UploadControl control ){
		instance = null;
		instance = new ClientConnection( connection, clientHandler, control );
		
		// Uploader registers itself as the listener, so once told, it sends its later
		// notifications through this new connection.
		if( listener != null ){
			listener.notifyNewClientConnection( instance );
		}
				
		return instance;
	}	
	
	private ClientConnection( LocalMessageProtocolConnection connection, UploadClientHandler clientHandler, UploadControl control ){
		super( connection, clientHandler);
		
		Log.info("[ClientConnection.ClientConnection] new client connection ");
		this.control = control;
		clientConnected = true;		
	}
	
	 public static void setListener( UploadListener listener ){
		 ClientConnection.listener = listener;		 
	 }
	
	/**
	 * Handles the messages received from the client(UI).
	 */
	protected final void onMessage( byte[] messageBytes ) throws IOException, MethodNotRecognizedException {
		BinaryXmlReader reader = new BinaryXmlReader( messageBytes, 0, messageBytes.length );
		BebWriter writer;
		
		String methodName;
		
		reader.readElementOfType( "event", 14 );
		methodName = reader.readElementByName( "name" ).getPath();
		transId = reader.readElementByName( "trans_id" ).getIntValue();
			
		Log.info( "[ClientConnection.handleMessage] receiving message method " + methodName );

		// The reply first echoes the request's name and trans_id; each handler branch below then
		// appends its own status field.
		writer = new BebWriter();
		writer.beginArray( "event" );
		writer.writeTypedString("name", methodName );
		writer.writeUShort("trans_id", transId);

		// check if we know the method.
		if( methodName.equalsIgnoreCase( "ui_closed" ) ){	
			handleUIClosed( writer );
		}
		else if( methodName.equalsIgnoreCase("new_entry_created") ){
			handleNewEntryCreated(writer, reader);
		}
		else if( methodName.equalsIgnoreCase("change_entry_state") ){	
			handleChangeEntryState(writer, reader);
		}
		else if( methodName.equalsIgnoreCase("start_loading_entry") ) {			
			handleFGStartLoadingEntry( writer );
		} 
		else if( methodName.equalsIgnoreCase("stop_loading_entry") ) {
			handleFGStopLoadingEntry( writer );
		} 
		else {
			Log.info( "[ClientConnection.handleMessage] method not supported " + methodName );
			// Thrown before the reply is completed, so an unrecognized method gets no reply from
			// this method.
			throw new MethodNotRecognizedException( "Unsupported method " + methodName );
		}
		// Consumes the event's closing element (type -2) after the handler has read the fields it
		// needs.
		reader.readElementOfType("event", -2);

		writer.endStruct();

		byte[] returnMessage = writer.toByteArray();
		
		if( clientConnected )			
			send( returnMessage, 0, returnMessage.length );

		if( methodName.equalsIgnoreCase( "ui_closed" ) ){
			// restartUpload builds a new connection, which sets the flag, so it is cleared after.
			UploadControl.restartUpload();
			clientConnected = false;
		}
	}

	private static void checkConnected() throws IOException {
		if( !clientConnected )
			throw new IOException( "No client connected" );
	}

	/**
	 * Called periodically by ProgressTask. An IOException, including the no-client case, reaches
	 * the caller so the timer can be stopped; any other failure is only logged.
	 */
	public final synchronized void notifyUploadProgressInfo( int entryId, long bytesCount ) throws IOException {
		try{
			checkConnected();

			BebWriter writer = new BebWriter();
			writer.beginArray( "event" );
			writer.writeTypedString( "name", "bytes_uploaded" );
			// Example: after an incoming event with trans_id 7, this notification carries 7 and
			// leaves transId at 8.
			writer.writeUShort( "trans_id", nextTransId() );
			writer.writeUShort( "entry_id", entryId );
			writer.writeULong( "bytes_uploaded", bytesCount );
			writer.endStruct();

			byte[] bytes = writer.toByteArray();			

			send( bytes, 0, bytes.length );
		}
		catch( IOException e ){
			throw e;
		}catch (Exception e){
			Log.info( "[ClientConnection.notifyUploadProgressInfo] exception " + e);
		}
	}


	/**
	 * IOException is logged and rethrown to the caller; any other exception is dropped with
	 * nothing sent.
	 */
	public final synchronized void notifyUploadingEntryInfo( int entryId, int filesUploaded ) throws IOException {

		checkConnected();		
		
		Log.info( "[ClientConnection.notifyUploadingEntryInfo] notify uploading entry " );

		BebWriter writer = new BebWriter();

		try{
			writer.beginArray( "event" );
			writer.writeTypedString( "name", "uploading_entry_info" );
			writer.writeUShort( "trans_id", nextTransId() );
			writer.writeUShort( "entry_id", entryId );
			writer.writeUShort( "files_uploaded", filesUploaded );		
			writer.endStruct();

			byte[] bytes = writer.toByteArray();
			send( bytes, 0, bytes.length );
		}
		catch( IOException e ){
			Log.info( "[ClientConnection.notifyUploadedEntryFileIds] exception  " + e);
			throw e;
		}
		catch( Exception e ){}

	}

	/**
	 * There is no try block here, so any exception from building or sending reaches the caller;
	 * Uploader catches and logs it.
	 */
	public final synchronized void notifyEntryUploaded( int entryId, int errorCode ) throws IOException {

		checkConnected();		

		Log.info( "[ClientConnection.notifyEntryUploaded] notify entry uploaded " );				

			BebWriter writer = new BebWriter();
			writer.beginArray( "event" );
			writer.writeTypedString( "name", "entry_uploaded" );
			writer.writeUShort( "trans_id", nextTransId() );
			writer.writeUShort( "entry_id", entryId );
			
			String status = "OK";
			// A nonzero code is reported as Failed along with the code itself: -2 gives status
			// Failed and error_code -2, while 0 gives OK and 0.
			if( errorCode != 0 ){
				status = "Failed";
			}
			writer.writeString( "status", status );
			writer.writeInt( "error_code", errorCode );
			writer.endStruct();

			byte[] bytes = writer.toByteArray();
			
			send( bytes, 0, bytes.length );
	}

	
	public final synchronized void notifyFileUploaded( int entryId ) throws IOException {
		checkConnected();

		Log.info( "[ClientConnection.notifyFileUploaded] notify file uploaded " );				

		BebWriter writer = new BebWriter();
		writer.beginArray( "event" );
		writer.writeTypedString( "name", "file_uploaded" );
		writer.writeUShort( "trans_id", nextTransId() );
		writer.writeUShort( "entry_id", entryId );
		writer.endStruct();

		byte[] bytes = writer.toByteArray();

		send( bytes, 0, bytes.length );
	}
	
	private static int nextTransId(){
		return transId++;
	}

	/**
	 * Method that handle external close interface event
	 * @param writer writer of the reply message
	 */
	private void handleUIClosed(BebWriter writer){
		Log.info("[ClientConnection.handleUIClosed] handle UI closed ");

		// The listener is told first (the Uploader stops its progress timer). The restart and
		// disconnect happen later in onMessage, after the reply has been sent.
		if(listener != null ){
			listener.notifyClientConnectionClosed();
		}
		
		setStatusOk( writer );
	}
	

	private static void setStatusOk( BebWriter writer){
		writer.writeString( "status", "OK" );
	}

	/**
	 * method that handle external new entry notification
	 * @param writer writer of the reply message
	 * @param reader reader of the received message
	 */
	private void handleNewEntryCreated(BebWriter writer, BinaryXmlReader reader) throws IOException {
		Log.info("[ClientConnection.handleNewEntryCreated] handle new entry notification");

		byte[] entryBytes = (byte[])( reader.readElementByName("entry_object").getArray( 2 ) );
		
		String status;
		status = UploadControl.handleNewEntry(entryBytes);
		
		writer.writeString( "status", status );
	}
	
	/**
	 * method for passing a change entry state event to its handler.
	 * @param writer writer of the reply message
	 * @param reader reader of the received message
	 */
	private void handleChangeEntryState(BebWriter writer, BinaryXmlReader reader) {
		Log.info("[ClientConnection.handleChangeEntryState] handle the change entry state request ");

		int entryId = reader.readElementOfType( "entry_id", 5 ).getIntValue();
		int state = reader.readElementOfType( "state", 6 ).getIndex();
		
		String status = control.changeEntryState( entryId, state );	

		writer.writeString( "status", status );
	}

	private void handleFGStartLoadingEntry(BebWriter writer){
		Log.info("[ClientConnection.handleFGStartLoadingEntry] handle start loading entries notification. ");			
		// Starting the waiter makes a thread hold the EntryQueue monitor for up to 5 seconds,
		// which keeps synchronized queue calls such as getActiveEntry waiting. If starting fails,
		// the reply carries no status field.
		try{			
			EntryQueue.getInstance().startQueueWaiter();
			setStatusOk(writer);
		}catch(Exception e){
			Log.info("[ClientConnection.handleFGStartLoadingEntry] exception  " + e);
		}
		// Runs whether or not the waiter started, so uploading is paused in both cases.
		UploadControl.pauseUpload();
	}
	
	private void handleFGStopLoadingEntry(BebWriter writer){
		Log.info("[ClientConnection.handleFGStopLoadingEntry] handle stop loading entries notification ");
		UploadControl.resumeUpload();		
		setStatusOk(writer);
	}
}
