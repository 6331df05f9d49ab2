package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BebReader extends Object {
	
	private final byte[] bebData;
	private int offset;
	private int maxOffset;
	
	private final Field field;
	private int length;
	private int restSize;
	
	private final Vector groupStack;

	private boolean isGroupPending;
	
	/**
	 * Creates a new instance for reading a whole buffer. The buffer is used as is, not copied.
	 *
	 * @param buf the data to read.
	 */
	public BebReader(final byte[] buf) {
		groupStack = new Vector();
		offset = 0;
		maxOffset = -1;
		field = new Field(this);
		length = -1;
		restSize = -1;
		isGroupPending = false;
		bebData = buf;
		offset = 0;
		maxOffset = buf.length - 1;
	}
	
	/**
	 * Creates a new instance for reading a part of a buffer. The buffer is used as is, not copied.
	 *
	 * @param aBuf the data to read.
	 * @param aBufOffset the offset of the first byte to read.
	 * @param aBufLength the number of bytes to read.
	 */
	public BebReader( final byte[] aBuf, final int aBufOffset, final int aBufLength )
	{
		groupStack = new Vector();
		offset = 0;
		maxOffset = -1;
		field = new Field( this );
		length = -1;
		restSize = -1;
		isGroupPending = false;
		bebData = aBuf;
		offset = aBufOffset;
		maxOffset = aBufOffset + aBufLength - 1;
	}


	/**
	 * Gets the next element.
	 *
	 * @return the shared field holding the element.
	 */
	public final Field next()
	{
		return readElement( field );
	}

	/**
	 * Reads an element. Makes sure the given element matches the field name.
	 *
	 * @param name the name of the expected field.
	 * @return the shared field holding the element.
	 */
	public final Field readElementNamed(final String name)
	{
		readElement( field );
		checkNameAndType( field, name, -1 );
		return field;
	}

	/**
	 * Reads an element. Makes sure the given element matches the field name and type.
	 *
	 * @param name the name of the expected field.
	 * @param type the type of the expected field.
	 * @return the shared field holding the element.
	 */
	public final Field readElementAt(final String name, final int type)
	{
		readElement( field );
		checkNameAndType( field, name, type );
		return field;
	}

	/**
	 * Reads an element. Makes sure the given element matches the field name, type and value.
	 * Values of type 13 are compared ignoring case.
	 *
	 * @param elementName the name of the expected field.
	 * @param type the type of the expected field. -1 is for any type.
	 * @param value the value of the expected field.
	 * @return the shared field holding the element.
	 * @throws MessageException when the expected field not matched.
	 */
	public final Field readNamedElement(final String elementName, final int type, final String value)
		throws MessageException
	{
		if( value == null )
		{
			throw new NullPointerException();
		}
		readElement( field );
		checkNameAndType( field, elementName, type );
		
		if( type == 13 && value.equalsIgnoreCase( field.getString() ) )
		{
			return field;
		}
		if( !value.equals( field.getString() ) )
		{
			throw new MessageException( "[ConvBEBReader.readElement]" );
		}
		return field;
	}

	final Object readValue( final byte aTypeOfArrayElements ) throws IOException, MessageException
	{
		popGroup();
		final int dataLength = restSize;
		if( dataLength < 0 || dataLength > maxOffset - offset + 1 )
		{
			throw new IOException( "[ConvBEBReader.readValue] bad data length" );
		}

		switch (aTypeOfArrayElements)
		{
			case 0 :
				final boolean[] booleans = new boolean[ dataLength ];
				for( int i = 0; i < dataLength; ++i )
				{
					booleans[ i ] = readByte() == 1;
				}
				return booleans;

			case 1 :
			case 2 :
				if( offset + dataLength > maxOffset + 1 )
				{
					throw new IOException( "[ConvBEBReader.checkDataSize] unexpected end of file" );
				}
				final byte[] newBinArray = new byte[ dataLength ];
				System.arraycopy( bebData, offset, newBinArray, 0, dataLength );
				offset += dataLength;
				return newBinArray;

			case 3 :
				final char[] newCharArray = new char[ dataLength / 2 ];
				for( int i = 0; i < newCharArray.length; ++i )
				{
					newCharArray[ i ] = ( char ) readShort();
				}
				return newCharArray;

			case 4 :
				final short[] newShortArray = new short[ dataLength / 2 ];
				for( int i = 0; i < newShortArray.length; ++i )
				{
					newShortArray[ i ] = readShort();
				}
				return newShortArray;

			case 5 :
				final int newUShortArray[] = new int[ dataLength / 2 ];
				for( int i = 0; i < newUShortArray.length; ++i )
				{
					newUShortArray[ i ] = ( char ) readShort();
				}
				return newUShortArray;

			case 6 :
				final int newIntArray[] = new int[ dataLength / 4 ];
				for( int i = 0; i < newIntArray.length; ++i )
				{
					newIntArray[ i ] = readInt();
				}
				return newIntArray;

			case 7 :
				final long[] newUIntArray = new long[ dataLength / 4 ];
				for( int i = 0; i < newUIntArray.length; ++i )
				{
					newUIntArray[ i ] = 4294967295L & readInt();
				}
				return newUIntArray;

			case 8 :
				final float[] newFloatArray = new float[ dataLength / 4 ];
				for( int i = 0; i < newFloatArray.length; ++i )
				{
					newFloatArray[ i ] = Float.intBitsToFloat( readInt() );
				}
				return newFloatArray;

			case 9 :
				final double[] newDoubleArray = new double[ dataLength / 8 ];
				for( int i = 0; i < newDoubleArray.length; ++i )
				{
					newDoubleArray[ i ] = Double.longBitsToDouble( readLong() );
				}
				return newDoubleArray;

			case 10 :
			case 12 :
			case 13 :
				return readStrings( 0, 0, false );

			case 11 :
				return readStrings( 0, 0, true );
		}

		throw new MessageException( "bad array type - should be primitive" );
	}

	private Field readElement( final Field element )
	{
		try
		{
			length = readInt();
			if( length == 0 )
			{
				// a zero length marks the end of the innermost group
				final byte oldType = field.getType();
				element.setType( ( byte ) -2 );

				final String name = groupStack.size() == 0 ? null : ( String ) groupStack.elementAt( groupStack.size() - 1 );
				if( name == null )
				{
					throw new MessageException( "[ConvBEBReader.readElement] bad group end" );
				}
				element.setName( name );

				popGroup();
				if( oldType == 14 )
				{
					throw new MessageException( "[ConvBEBReader.readElement] empty structs not allowed" );
				}
				return element;
			}

			element.setType( readByte() );
			element.setName( readCString() );
			restSize = length - 1 - element.getName().length() - 1;
			if( restSize < 0 || restSize > maxOffset - offset + 1 )
			{
				throw new IOException( "[ConvBEBReader.readElement] bad element length" );
			}
			if( element.isGroup() )
			{
				groupStack.addElement( element.getName() );
			}

			switch( element.getType() )
			{
				case 0 :
				case 1 :
					element.setLongValue( readByte() );
					break;
				case 2 :
					element.setLongValue(( ( 0xFF ) & readByte() ) );
					break;
				case 3 :
				case 5 :
					element.setLongValue(( char ) readShort() );
					break;
				case 4 :
					element.setLongValue( readShort() );
					break;
				case 6 :
				case 7 :
				case 8 :
					element.setLongValue( readInt() );
					break;
				case 9 :
					element.setLongValue( readLong() );
					break;
				case 10 :
				case 12 :
				case 13 :
					element.setStringValue( new String(  bebData, offset, restSize - 1, "US-ASCII" ) );
					offset += restSize;
					break;
				case 11 :
					element.setStringValue( new String(  bebData, offset, restSize - 2, "UTF-16" ) );
					offset += restSize;
					break;
				case 16 :
					byte b = ( byte ) -1;
					if( restSize > 0 )
					{
						b = readByte();
						restSize--;
					}
					element.setByteValue( b );
					break;
				default :
					break;
			}

			return element;
		}
		catch( Throwable t )
		{
			throw rethrow( t );
		}
	}

	private short readShort() throws IOException
	{
		return ( short )((( short ) readByte()) << 8 | 0xFF & readByte());
	}
	
	private int readInt() throws IOException
	{
		return readShort() << 16 | 0xFFFF & readShort();
	}

	private long readLong() throws IOException
	{
		return ( long ) readInt() << 32 | 4294967295L & readInt();
	}
	
	
    private String readCString() throws IOException
    {
        final int start = offset;
        while( readByte() != 0 );
        return new String(  bebData, start, offset - start - 1, "US-ASCII" );
    }
    
    private String[] readStrings(final int count, final int size, final boolean asUtf16) throws IOException, MessageException
    {
        if( size == restSize )
        {
            return new String[count];
        }
        else if( size > restSize )
        {
            throw new MessageException( "[ConvBEBReader.readStrings]" );
        }
        final String s;
        final int newSize;
        if( asUtf16 )
        {
            final int startOffset = offset;
            // scan for a terminating pair of zero bytes
            for(;;)
            {
                if( readByte() != 0 )
                {
                    offset++;
                    continue;
                }
                if( readByte() == 0 )
                {
                    break;
                }
            }
            s = new String(  bebData, startOffset, offset - startOffset - 2, "UTF-16" );
            newSize = size + ( s.length() + 1 ) *2;
        }
        else
        {
            s = readCString();
            newSize = size + ( s.length() + 1 );
        }
        final String[] strings = readStrings( count + 1, newSize, asUtf16 );
        strings[ count ] = s;
        return strings;
    }
    
	private static void checkNameAndType( final Field field, final String aName, final int aType )
	{
		if( aName == null )
		{
			throw new NullPointerException();
		}

		if( field.getName() == null || !field.getName().equals( aName ) || ( aType != -1 && field.getType() != aType ) )
		{
			throw rethrow( new MessageException( "[ConvBEBReader.checkNameAndType] '"+aName+"'[type="+aType+"] expected, got '"+field.getName()+"'[type="+field.getType()+"]" ) );
		}
	}

    private void popGroup()
    {
        groupStack.removeElementAt( groupStack.size() - 1 );
    }
    
	private byte readByte() throws IOException
	{
		if( offset <= maxOffset )
		{
			return bebData[ offset++ ];
		}
		else
		{
			throw new IOException( "[ConvBEBReader.read] unexpected end of file" );
		}
	}

	// Throws checked exceptions without declaring them.
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
	{
		throw ( T ) thrown;
	}
}
