package unnamed;

public final class StatusCodes
{
	/**
	 * The position in this array is the code returned by indexOfName, so keep the order fixed.
	 */
	private static final String[] NAMES = {
		"Queued", "Processing", "Cancelled", "Complete", "Suspended", "Resumed",

		"QueueFull", "OutOfMemory", "ImageTypeNotSupported", "FileNotFound", "InvalidParam", "InvalidID"
	};

	/**
	 * Get index of status name, ignoring case, or -1 if unknown.
	 */
	static final int indexOfName( String name )
	{
		for( int i = 0; i < NAMES.length; ++i ) {
			if( NAMES[i].equalsIgnoreCase( name ) ) {
				return i;
			}
		}

		return -1;
	}
}
