/*
 * Lets a single JSR-75 file be read and written as a DataSource. setName opens the named file in
 * read-write mode, creating it if it is missing, and first closes anything left open for a
 * previous name. openDataInput, openInputStream and openOutputStream share that connection. They
 * reopen it from the stored path when it is null. The reader and the output stream are cached
 * until flush, delete or a name change closes them together with the connection.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileConnectionAccess implements DataSource
{
	private String path = null;
	private FileConnection connection = null;
	private SeekableDataInput reader = null;
	private DataOutputStream output = null;

	public final void setName( final String path )
	{

		// Comparing with == before equals lets a repeated null name also count as unchanged; the
		// same name with an open connection keeps the cached streams.
		if( ( this.connection != null ) && ( ( this.path == path ) || ( path.equals( this.path ) ) ) ) {
			return;
		}

		// Streams and the connection for the previous name are released before the new one is
		// opened.
		flush();

		this.path = path;

		// A missing file is created. An open failure is only logged and leaves the connection
		// null; the stream openers then throw IOException.
		try {
			connection = (FileConnection)Connector.open( this.path, Connector.READ_WRITE );

			if( !connection.exists() ) {
				connection.create();
			}
		} catch( Exception ex ) {
			Log.warn( "[FileConnectionAccess.openFile] opening " + this.path + " failed : " + ex );
		}
	}

	public final int size() throws IOException
	{
		return (int)connection.fileSize();
	}

	public final SeekableDataInput openDataInput() throws IOException
	{
		if( connection == null ) {
			setName( path );
		}

		// One SeekableDataInput is shared by every caller until flush drops it.
		if( reader == null ) {
			reader = new SeekableDataInput( this );
		}

		return reader;
	}

	public final DataInputStream openInputStream() throws IOException
	{
		if( connection == null ) {
			setName( path );
			if( connection == null ) {
				throw new IOException( "[FileConnectionAccess.openInputStream] opening " + path + " failed" );
			}
		}

		return connection.openDataInputStream();
	}

	public final DataOutputStream openOutputStream( final boolean resume ) throws IOException
	{
		if( connection == null ) {
			setName( path );
			if( connection == null ) {
				throw new IOException( "[FileConnectionAccess.openOutputStream] opening " + path + " failed" );
			}
		}

		// Resume appends at the end of the file. Once opened, the output stream is reused by
		// later appends.
		if( resume ) {
			if( output == null ) {
				// Opening at the current file size makes the first resumed write land after the
				// existing content.
				output = new DataOutputStream( connection.openOutputStream( connection.fileSize() ) );
			}

			return output;
		}

		// Without resume the file is emptied first, and a stream kept from earlier writes is
		// closed so that writing starts again at the beginning.
		if( output != null ) {
			output.close();
		}
		connection.truncate( 0 );
		output = new DataOutputStream( connection.openOutputStream() );

		return output;
	}

	public final void delete()
	{
		if( connection == null ) {
			setName( path );
		}

		try {
			// The delete is skipped when no connection could be opened.
			if( connection != null && connection.exists() ) {
				connection.delete();
			}
		} catch( IOException e ) {
			Log.warn( "[FileConnectionAccess.delete] " + e );
		}

		// The deleted file's connection and streams are then closed and cleared.
		flush();
	}

	public final void setPath( final String path ) throws IOException
	{
		connection.rename( path );
		this.path = this.path.substring( 0, this.path.lastIndexOf( '/' ) + 1 ) + path;
	}

	public final void flush()
	{
		// Each close failure is logged and the field is still cleared, so a later call starts from
		// nothing.
		if( reader != null ) {
			try {
				reader.close();
			} catch( IOException e ) {
				Log.warn( "[FileConnectionAccess.close] " + e );
			}

			reader = null;
		}

		if( output != null ) {
			try {
				output.close();
			} catch( IOException e ) {
				Log.warn( "[FileConnectionAccess.close] " + e );
			}

			output = null;
		}

		if( connection != null ) {
			try {
				connection.close();
			} catch( IOException e ) {
				Log.warn( "[FileConnectionAccess.close] " + e );
			}

			connection = null;
		}
	}
}
