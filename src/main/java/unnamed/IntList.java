package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Growable int list whose backing array is public and may be longer than the count. Only the first
 * count entries are valid. It grows in fixed blocks, and writeTo stores only those entries.
 */
public final class IntList implements Persistable
{
	// Growth step of the backing array
	private static final int BLOCK = 512;

	public int[] items = null;

	private int count = 0;

	public final void setItems( int[] items )
	{
		this.items = items;
		// The given array is used directly, not copied, and all of its entries count.
		count = items.length;
	}

	public final int getCount()
	{
		return count;
	}

	public final void clear()
	{
		// The array is kept, so later adds reuse its capacity.
		count = 0;
	}

	public final void add( int item )
	{
		if( items == null ) {
			items = new int[BLOCK];
		} else if( count >= items.length ) {
			// A full array of 512 grows to 1024, copying the old entries.
			int[] dest = new int[items.length + BLOCK];

			System.arraycopy( items, 0, dest, 0, items.length );

			items = dest;
		}

		items[count++] = item;
	}

	public final boolean removeAt( int position )
	{
		if( ( items == null ) || ( position >= count ) ) {
			return false;
		}

		--count;

		if( position < count ) {
			// Later entries shift down by one; removing position 1 of five entries moves entries 2
			// to 4 to positions 1 to 3.
			System.arraycopy( items, position + 1, items, position, count - position );
		}

		return true;
	}

	public final void swap( int index1, int index2 )
	{
		int tmp = items[index1];
		items[index1] = items[index2];
		items[index2] = tmp;
	}

	public final void readFrom( DataInput inputStream ) throws IOException
	{
		items = SerializableUtils.readIntArray( inputStream );
		// An empty array is stored as null
		count = ( items == null ) ? 0 : items.length;
	}

	public final void writeTo( DataOutput outputStream ) throws IOException
	{
		SerializableUtils.writeIntArray( items, 0, count, outputStream );
	}
}
