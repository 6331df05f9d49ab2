/*
 * Serves one local-message connection for the upload server. processMessage decodes an incoming
 * binary-XML event and stores the sender's client id. Only a "SendParams" event is passed to the
 * upload server, and every event is answered with a status reply. sendProperties later pushes a
 * SetProperties event to the client id last received.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

final class LocalMessageHandler extends ProtocolServer
{
	private UploadServer uploadServer;

	private String clientId = "NO CLIENT ID GIVEN";

	LocalMessageHandler( LocalMessageProtocolConnection connection, UploadServer handler )
	{
		super( connection, handler );

		uploadServer = handler;
	}

	protected final byte[] processMessage( LocalMessageProtocolMessage message ) throws IOException
	{
		BinaryXmlReader reader = new BinaryXmlReader( message.getData(), 0, message.getLength() );

		// The event element of type 0x0E has to be read first; the name, trans_id and client_id
		// elements are then read in this order.
		reader.readElementOfType( "event", 0x0E );

		String name = reader.readElementByName( "name" ).getPath();
		int transactionId = reader.readElementByName( "trans_id" ).getInt();
		// Kept in the field so that later sendProperties calls address this client.
		clientId = reader.readElementByName( "client_id" ).getString();

		boolean accepted = false;

		String status = "Failed";

		if( "SendParams".equalsIgnoreCase( name ) ) {
			LaunchParams properties = new LaunchParams( reader );
			accepted = uploadServer.acceptProperties( properties );

			if( accepted ) {
				status = "OK";
			}
		} else {
			status = "Failed";
		}

		BebWriter writer = new BebWriter();

		ProtocolMessages.writeEventHeader( writer, "SendParams",
				clientId, new Integer( transactionId ) );
		writer.writeString( "status", status );
		writer.endStruct();

		return writer.toByteArray();
	}

	protected final boolean sendProperties( String privateName, String publicName )
	{
		// With no public name nothing is sent and false is returned.
		if( publicName == null )
			return false;

		BebWriter writer = new BebWriter();

		try {
			ProtocolMessages.writeEventHeader( writer, "SetProperties",
					clientId, null );
			writer.beginStruct( "properties" );
			writer.writeString( "private_uri", privateName );
			writer.writeString( "public_uri", publicName );
			writer.endBlock();
			writer.endStruct();

			byte[] data = writer.toByteArray();

			getConnection().send( data, 0, data.length );

			return true;
		} catch( IOException e ) {
			// A failed send is reported only as false.
			return false;
		}
	}

	protected final void release()
	{
		super.release();
		uploadServer = null;
		clientId = null;
	}
}
