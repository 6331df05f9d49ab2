/*
 * Describes one file or directory by its path and can be stored through readFrom and writeTo. The
 * constructors derive the name and the directory flag from a trailing separator. readDetails
 * lazily asks the file system for size, modification time and write access. MIME type and format
 * name come from the extension. Sizes are turned into text with resource strings.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

public final class FileItem implements Persistable, FileEntry
{
	/**
	 * Taken from the platform property, so paths are split on whatever separator the device
	 * reports.
	 */
	private static char separator = System.getProperty( "file.separator" ).charAt( 0 );
	private String path;

	private String name;
	/**
	 * -1 means not read yet; readDetails fills it.
	 */
	private long lastModified = -1;

	/**
	 * -1 marks that details have not been read; hasDetails relies on this.
	 */
	private long size = -1;

	private boolean directory;
	/**
	 * Cached by getMimeType from the last dot in the name.
	 */
	private String extension;

	private String displayName;

	private boolean readOnly;

	/**
	 * Keys are lower-case extensions; getMimeType lowercases before lookup.
	 */
	private static final Hashtable mimeTypes;

	static {
		mimeTypes = new Hashtable();
		mimeTypes.put( "jpeg", "image/jpeg" );
		mimeTypes.put( "jpg", "image/jpeg" );
		mimeTypes.put( "bmp", "image/bmp" );
		mimeTypes.put( "gif", "image/gif" );
		mimeTypes.put( "png", "image/png" );
		mimeTypes.put( "mp3", "audio/mpeg" );
		mimeTypes.put( "mid", "audio/midi" );
		mimeTypes.put( "wav", "audio/x-wav" );
		mimeTypes.put( "sis", "application/vnd.symbian.install" );
		mimeTypes.put( "cscl", "text/xml; charset=\"utf8\"" );
		mimeTypes.put( "xml", "text/xml; charset=\"utf8\"" );
		mimeTypes.put( "jar", "application/java-archive" );
	}

	public FileItem()
	{
	}

	public FileItem( String rootUrl, String fileName )
	{
		if( rootUrl == null ) {
			throw new NullPointerException();
		}

		// With a '/' separator, root "/E:/pics/" and name "Trip/" give path "/E:/pics/Trip/", name
		// "Trip" and directory true; "a.jpg" stays a file named "a.jpg".
		path = rootUrl + fileName;
		name = fileName;
		String dirName = fileName;

		String sFile = null;

		if( dirName.charAt( dirName.length() - 1 ) == separator )
			sFile = dirName.substring( 0, dirName.length() - 1 );

		if( sFile != null ) {
			name = sFile;
			directory = true;
		} else {
			directory = false;
		}
	}

	public FileItem( String url )
	{
		path = url;

		if( url.charAt( url.length() - 1 ) == separator ) {
			int length = url.length();

			// Searching from length - 2 skips the trailing separator. For "/E:/a/b/" the search
			// finds index 5, so the name is "b".
			int cursor = url.lastIndexOf( separator, length - 2 );
			directory = true;
			name = url.substring( cursor + 1, length - 1 );
		} else {
			int cursor = url.lastIndexOf( separator );
			directory = false;
			name = url.substring( cursor + 1 );
		}
	}

	public final void setDisplayName( String displayName )
	{
		this.displayName = displayName;
	}

	public final boolean equals( Object obj )
	{
		// When compareClasses returns 0 the two are compared by path, null-safe; for any other
		// value RecordSorter.isTrue decides.
		byte classEquals = RecordSorter.compareClasses( this, obj );

		if( classEquals == 0 ) {
			FileItem file = (FileItem)obj;
			return RecordSorter.equalsNullSafe( path, file.path );
		}

		return RecordSorter.isTrue( classEquals );
	}

	public final boolean hasDetails()
	{
		return ( size != -1 );
	}

	public final boolean readDetails()
	{
		// Details are read once; later calls reuse them until a failure resets size to -1.
		if( hasDetails() ) {
			return true;
		}

		FileConnection connection = null;
		try {
			connection = (FileConnection)Connector.open( toFileUrl( path ), Connector.READ );

			boolean exists = connection.exists();

			if( !exists ) {
				// A missing file returns false and leaves the fields unset.
				return false;
			}

			// No modification time is read when the URL equals the platform's memory-card root, so
			// lastModified stays at its previous value there.
			if( !( toFileUrl( path ).equalsIgnoreCase( System.getProperty( "fileconn.dir.memorycard" ) ) ) ) {
				lastModified = connection.lastModified();
			}

			if( directory )
				size = connection.directorySize( true );
			else
				size = connection.fileSize();

			readOnly = !( connection.canWrite() );

			return true;
		} catch( Exception e ) {
			Log.warn( "[File.readDetails] error", e );
			// Both are reset to -1 so that hasDetails is false and a later call tries again.
			size = lastModified = -1;
			return false;
		} finally {
			if( connection != null ) {
				try {
					connection.close();
				} catch( IOException e ) {
				}
			}
		}
	}

	public final long getLastModified()
	{
		return lastModified;
	}

	public final boolean isDirectory()
	{
		return directory;
	}

	public final String getFileName()
	{
		return name;
	}

	public final String getPath()
	{
		return path;
	}

	public final String getUrl()
	{
		return toFileUrl( path );
	}

	public static String toFileUrl( String filepath )
	{
		return "file://" + filepath;
	}

	public final boolean isReadOnly()
	{
		return readOnly;
	}

	public final long getFileSize()
	{
		return size;
	}

	public final String getMimeType()
	{
		if( extension == null || extension.length() == 0 ) {
			// An empty extension, which is what a stored and reloaded item holds, is recomputed
			// from the name.
			int dot = name.lastIndexOf( '.' );

			if( dot != -1 )
				extension = name.substring( dot + 1, name.length() );
		}

		if( extension == null ) {
			return null;
		} else {
			// "Photo.JPG" gives extension "JPG", looked up as "jpg", which yields "image/jpeg"; an
			// unknown extension gives null.
			return (String)mimeTypes.get( extension.toLowerCase() );
		}
	}

	public final String getFormatName()
	{
		if( directory ) {
			return null;
		}

		String mimeType = getMimeType();

		if( mimeType == null ) {
			return null;
		} else {
			// Returns the part after '/', upper-cased, so "image/jpeg" becomes "JPEG".
			return mimeType.substring( mimeType.indexOf( '/' ) + 1 ).toUpperCase();
		}
	}

	public final String getSizeText()
	{
		return formatSize( size );
	}

	public static final String formatSize( long size )
	{
		String[] tokens = new String[2];
		// The first token is the placeholder that DataFile.replaceTokens fills with the number in
		// tokens[1].
		tokens[0] = "%U";

		if( size < 0 )
			return "-";

		String texxt;

		// Plain bytes below 1 KB, kilobytes below 1 MB, megabytes above
		if( size < 1024 ) {
			texxt = TextResources.getString( 31 );
		} else if( size < 1048576 ) {
			texxt = TextResources.getString( 60 );
			// 1536 bytes gives 1.5, which rounds to 2, shown with the kilobyte text; 5242880 bytes
			// gives 5 megabytes.
			size = round( size / 1024.0 );
		} else {
			texxt = TextResources.getString( 64 );
			size = round( size / 1048576.0 );
		}

		tokens[1] = Long.toString( size );

		return DataFile.replaceTokens( tokens, texxt );
	}

	private static long round( double val )
	{
		// Rounds half up: 2.5 gives floor(3.0) = 3.
		return (long)Math.floor( val + 0.5 );
	}

	public final void readFrom( DataInput inputStream ) throws IOException
	{
		// Fields are read in the same order writeTo writes them. readOnly is not stored and stays
		// false after loading.
		path = inputStream.readUTF();
		name = inputStream.readUTF();
		lastModified = inputStream.readLong();
		size = inputStream.readLong();
		directory = inputStream.readBoolean();
		extension = inputStream.readUTF();
		displayName = inputStream.readUTF();
	}

	public final void writeTo( DataOutput outputStream ) throws IOException
	{
		// Null strings are stored as empty because writeUTF rejects null. They read back as "",
		// which getName and getMimeType treat as unset.
		if( path == null ) {
			// These assignments change the object itself, not only the stored copy.
			path = "";
		}

		if( name == null ) {
			name = "";
		}

		if( extension == null ) {
			extension = "";
		}

		if( displayName == null ) {
			displayName = "";
		}

		outputStream.writeUTF( path );
		outputStream.writeUTF( name );
		outputStream.writeLong( lastModified );
		outputStream.writeLong( size );
		outputStream.writeBoolean( directory );
		outputStream.writeUTF( extension );
		outputStream.writeUTF( displayName );
	}

	public final FileItem getFile()
	{
		return this;
	}

	public final long getModified()
	{
		return getLastModified();
	}

	public final String getName()
	{
		if( displayName != null && displayName.length() > 0 ) {
			return displayName;
		}

		return getFileName();
	}

	public final long getSize()
	{
		return getFileSize();
	}

	public static String stripScheme( String entry )
	{
		int index = entry.indexOf( "file://" );

		if( index != -1 ) {
			entry = entry.substring( index + "file://".length(), entry.length() );
		}

		return entry;
	}
}
