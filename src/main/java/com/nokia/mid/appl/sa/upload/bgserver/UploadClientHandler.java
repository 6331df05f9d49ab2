package com.nokia.mid.appl.sa.upload.bgserver;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;

import unnamed.BebWriter;
import unnamed.Log;
import unnamed.ProtocolClient;
import unnamed.ProtocolMessages;
import unnamed.LocalServer;

/**
 * Handles the connection connected to the local server.The Connection exists as long as control application is alive. 
 */
public final class UploadClientHandler extends LocalServer  {
	private static String VERSION = "1.0";
	private ProtocolMessages _clientInfo = new ProtocolMessages( "java", "flickrupload", "nokia" );
	private UploadControl _control;
	/**
	 * Static, so it holds the most recent client across all handler instances; each new client
	 * replaces the previous one.
	 */
	private static ClientConnection connection;
	
	/**
	 * Creates the local server
	 * @param control reference to the UploadControl instance
	 */
	public UploadClientHandler( UploadControl control ){
		super( "nokia.flickrupload", VERSION, -1, 1L );
		_control = control;
	}

	/**
	 * Called when server is started. Registers the server's interface.
	 */
	public final void start() throws IOException {
		// The base server is started before the interface is registered, with the client id
		// written in BEB form as the connection info.
		super.start();
	    BebWriter writer = new BebWriter();
	    writer.writeString( "client_id", _clientInfo.getClientId() );
	    byte[] connectionInfo = writer.toByteArray();
	    register( getServerName(), "Conv-BEB", connectionInfo );
	}

	/**
	 * This method is called each time a new client is connecting to server
	 * there is only one client. If a new client has connected before
	 * it is considered as the old UI has closed and opens a new one.
	 */
	public final ProtocolClient createHandler( LocalMessageProtocolConnection connection ) {
		// Only one client is tracked. If ClientConnection.create throws, null is returned and the
		// previously stored connection stays in place.
		Log.info( "[ClientHandler.createNewSession] new client connection " );
		ClientConnection newclient = null;		

		try{
			//create the new client
			UploadClientHandler.connection = ClientConnection.create( connection, this, _control );
		
			newclient = UploadClientHandler.connection;
		}
		catch ( Exception e ){
				return null;
		}

		return newclient; 
	}
	/**
	 * Returns the latest client connection
	 * @return the client connection
	 */
	public static ClientConnection getConnection(){
    	// Null until the first client has connected.
    	return connection;
	}
	
}
