/*
 * Binary persistence helpers built on DataInput and DataOutput. They read and write int arrays,
 * string arrays, optional strings and counted vectors of Persistable objects. Whole vectors or
 * byte arrays are also loaded from and saved to files through JSR-75 file connections. Files
 * default to the platform's private directory. Saving writes a temporary file and then replaces
 * the target with it. Read and write of each format must stay symmetric.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class SerializableUtils
{
	private static final char FILESEP = System.getProperty( "file.separator" ).charAt( 0 );

	public static final int writeIntArray( int[] value, int start, int len, DataOutput out ) throws IOException
	{
		// Writes the count, then the entries start to start + len - 1; the value returned is the
		// byte count, so len 3 gives 4 + 12 = 16.
		out.writeInt( len );
		int end = start + len;

		for( int i = start; i < end; ++i ) {
			out.writeInt( value[i] );
		}

		return 4 + ( len << 2 );
	}

	public static final int[] readIntArray( DataInput in ) throws IOException
	{
		int numberOfItems = in.readInt();

		// A zero count reads back as null, so an empty array does not survive a round trip as an
		// empty array.
		if( numberOfItems == 0 ) {
			return null;
		} else {
			int[] value = new int[numberOfItems];

			for( int i = 0; i < numberOfItems; ++i ) {
				value[i] = in.readInt();
			}

			return value;
		}
	}

	public static final void writeStringArray( String[] value, DataOutput out ) throws IOException
	{
		if( value == null ) {
			// -1 marks null; a count is written as a short.
			out.writeShort( -1 );
		} else {
			out.writeShort( value.length );

			for( int i = 0; i < value.length; ++i ) {
				out.writeUTF( value[i] );
			}
		}
	}

	public static final String[] readStringArray( DataInput in ) throws IOException
	{
		short length = in.readShort();

		if( length == -1 ) {
			return null;
		} else {
			String[] result = new String[length];

			while( length > 0 ) {
				// Fills from the front: for length 3 the indices are 3-3, 3-2, 3-1, that is 0, 1,
				// 2.
				result[result.length - (length--)] = in.readUTF();
			}

			return result;
		}
	}

	public static final int writeString( String str, DataOutput out ) throws IOException
	{
		if( str == null ) {
			// A leading flag tells readString whether a string follows.
			out.writeBoolean( false );

			return 1;
		} else {
			out.writeBoolean( true );

			byte[] strBytes = str.getBytes( "utf-8" );

			out.writeUTF( str );

			// The size returned is 1 flag byte, plus the 2-byte length writeUTF writes, plus the
			// UTF-8 byte count.
			return 3 + strBytes.length;
		}
	}

	public static final String readString( DataInput inputStream ) throws IOException
	{
		boolean hasString = inputStream.readBoolean();

		if( hasString ) {
			return inputStream.readUTF();
		} else {
			return null;
		}
	}

	@SuppressWarnings( {
						   "unchecked", "rawtypes"
					   } )
	private static Vector readVector( Class classType, DataInput inputStream ) throws IOException
	{
		Vector result = null;

		int numRecords = inputStream.readInt();

		// -1 marks a null vector, matching writeVector.
		if( numRecords != -1 ) {
			result = new Vector( numRecords );

			try {
				while( numRecords > 0 ) {
					// Each element is created through newInstance, so the class needs a public
					// no-argument constructor.
					Persistable persistable = (Persistable)classType.newInstance();
					persistable.readFrom( inputStream );
					result.addElement( persistable );
					persistable = null;
					--numRecords;
				}
			} catch( IOException exception ) {
				throw exception;
			} catch( Exception exception ) {
				// Other failures, such as instantiation or a cast to Persistable, are wrapped so
				// callers only handle IOException.
				throw new IOException( exception.toString() );
			}
		}

		return result;
	}

	// Result modes: 0 read error, 1 file missing, 2 file read, 3 file unchanged since lastReadStamp
	@SuppressWarnings( {
						   "rawtypes", "unchecked"
					   } )
	private static final DevScaler readObjects( String folder, Vector resultVector, Class persistableClass, String fileName,
												Long lastReadStamp )
	{

		if( folder == null ) {
			folder = System.getProperty( "fileconn.dir.private" );
		}

		String path = folder + fileName;
		FileConnection fc = null;
		DataInputStream dataInputStream = null;

		DevScaler result = null;

		try {
			fc = (FileConnection)Connector.open( path, Connector.READ );

			if( !fc.exists() ) {
				result = new DevScaler( (byte)1, null );
			} else {
				Long lastModified = new Long( fc.lastModified() );

				// The file is read only when no stamp is given or the file is newer than the
				// stamp.
				if( ( lastReadStamp == null ) || ( lastModified.longValue() > lastReadStamp.longValue() ) ) {
					result = new DevScaler( (byte)2, lastModified );
					dataInputStream = fc.openDataInputStream();

					// With no class, the whole file is added to the caller's vector as one byte
					// array.
					if( persistableClass == null ) {
						byte[] bytes = new byte[(int)fc.fileSize()];

						int byteIdx = 0;
						int byteCount = bytes.length;

						while( byteCount > 0 ) {
							// read may return fewer bytes than asked, so the loop continues until
							// the file size is reached.
							int bytesRead = dataInputStream.read( bytes, byteIdx, byteCount );
							byteCount -= bytesRead;
							byteIdx += bytesRead;
						}

						// Results are appended to the caller's vector and never replace its
						// contents.
						resultVector.addElement( bytes );
					} else {
						Vector v = readVector( persistableClass, dataInputStream );

						if( v != null ) {
							for( int i = 0; i < v.size(); ++i ) {
								resultVector.addElement( v.elementAt( i ) );
							}
						}
						v = null;
					}
				} else {
					result = new DevScaler( (byte)3, lastReadStamp );
				}
			}
		} catch( Exception ex ) {
			Log.error( "[SerializableUtils.readObjects] " + ex );
			result = new DevScaler( (byte)0, null );
		} finally {
			if( dataInputStream != null ) {
				try {
					dataInputStream.close();
				} catch( IOException e ) {
				}
			}

			if( fc != null ) {
				try {
					fc.close();
				} catch( IOException e ) {
				}
			}
		}

		return result;
	}

	public static final boolean loadObjects( String localPath, Vector resultVector, Class persistableClass )
	{
		String folder = null;
		String fileName = localPath;
		Long lastReadStamp = null;
		boolean result = false;
		DevScaler execResult = readObjects( folder, resultVector, persistableClass, fileName, lastReadStamp );

		// Only mode 2, where the file was actually read, counts as success; a missing file gives
		// false.
		if( execResult.mode == 2 ) {
			result = true;
		}

		return result;
	}

	private static void writeVector( Vector items, DataOutput outputStream ) throws IOException
	{

		if( items == null ) {
			// -1 marks null, which readVector returns as null.
			outputStream.writeInt( -1 );
		} else {
			int numItems = items.size();
			outputStream.writeInt( numItems );

			for( int i = 0; i < numItems; ++i ) {
				Persistable persistable = (Persistable)items.elementAt( i );
				persistable.writeTo( outputStream );
				persistable = null;
			}
		}
	}

	public static final boolean saveObjects( String filename, Vector itemsList )
	{
		Long lastWriteStamp = null;
		String folder = null;
		lastWriteStamp = writeObjects( folder, filename, itemsList, false );

		// A timestamp is returned only on success; null means the write failed.
		if( lastWriteStamp != null ) {
			return true;
		} else {
			return false;
		}
	}

	// Unless appending, the data goes to a temporary file first, which then replaces the target
	private static final Long writeObjects( String folder, String filename, Object data, boolean append )
	{

		if( filename == null ) {
			Log.error( "[SerializableUtils.writeObjects] fileId==null" );
			return null;
		}

		if( folder == null ) {
			folder = System.getProperty( "fileconn.dir.private" );
		}

		String path = folder + filename;
		FileConnection fc = null;

		FileConnection fcTemp = null;
		DataOutputStream dataOutputStream = null;
		Long lastModified;
		boolean success = false;
		String tmpFilePath = path + ".tmp";

		try {
			if( append ) {
				fc = (FileConnection)Connector.open( path, Connector.READ_WRITE );

				// In append mode, null data means the existing file is deleted.
				if( !fc.exists() && ( data != null ) ) {
					fc.create();
				}

				if( fc.exists() ) {
					if( data == null ) {
						fc.delete();
					} else {
						dataOutputStream = fc.openDataOutputStream();
					}
				}
			} else {
				fcTemp = (FileConnection)Connector.open( tmpFilePath, Connector.READ_WRITE );

				// A temporary file left from an earlier run is removed before writing.
				if( fcTemp.exists() ) {
					fcTemp.delete();
				}

				fcTemp.create();
				dataOutputStream = fcTemp.openDataOutputStream();
			}

			if( data != null ) {
				// Only a Vector of Persistable or a byte array is written; other data types leave
				// the file empty.
				if( data instanceof java.util.Vector ) {
					Vector vector = (Vector)data;

					writeVector( vector, dataOutputStream );
				} else if( data instanceof byte[] ) {
					byte[] content = (byte[])data;
					dataOutputStream.write( content );
				}
			}

			if( append ) {
				if( data != null ) {
					// fcTemp is reused so that the timestamp and the final close handle the
					// appended file.
					fcTemp = fc;
				}
			} else {
				fc = (FileConnection)Connector.open( path, Connector.READ_WRITE );

				if( fc.exists() ) {
					// The target is deleted before the rename because a rename onto an existing
					// name cannot replace it.
					fc.delete();
				}

				fc.close();

				fc = null;

				if( data != null ) {
					// rename takes only the file name, so the file stays in the same directory.
					fcTemp.rename( filename );
				}
			}

			success = true;

			// When no file connection is left, the current time stands in for the file's
			// modification time.
			if( fcTemp != null ) {
				lastModified = new Long( fcTemp.lastModified() );
			} else {
				lastModified = new Long( System.currentTimeMillis() );
			}

			return lastModified;
		} catch( Exception ex ) {
			Log.error( "[SerializableUtils.writeObjects] write failed", ex );
			return null;
		} finally {
			if( dataOutputStream != null ) {
				try {
					dataOutputStream.close();
				} catch( IOException e ) {
				}
			}

			if( fcTemp != null ) {
				// After a failure a half-written temporary file is deleted so it cannot be taken
				// for saved data.
				if( !success && fcTemp.isOpen() ) {
					try {
						fcTemp.delete();
					} catch( IOException e ) {

					}
				}

				try {
					fcTemp.close();
				} catch( IOException e ) {

				}
			}

			if( fc != null ) {
				try {
					fc.close();
				} catch( IOException e ) {
				}
			}
		}
	}
}
