/*
 * A typed value holder that the package fills through setters (type code, name, number or string)
 * and callers read through getters. Each getter first checks the type code. Boolean and integer
 * kinds keep their value in longValue, and string kinds 10 to 13 keep it in stringValue. Array
 * elements, type 16, hand reading of their contents to the ResponseReader given at construction. A
 * type mismatch raises ParseException, which is rethrown unchecked.
 */
package unnamed;

public final class DataElement
{
	/**
	 * Stays -1 until setType runs, so every typed getter fails before then.
	 */
	private byte type = -1;
	/**
	 * -1 means the element kind is unknown, and getArray then reads using the caller's expected
	 * kind.
	 */
	private byte arrayType = -1;
	private String name = null;
	private long longValue = 0L;
	private String stringValue = null;
	private ResponseReader source = null;
	
	public final boolean getBoolean()
	{
		checkType((byte)0);
		// Only a stored 1 reads as true; 0, 2 or any other number gives false.
		return longValue == 1L;
	}

	public final int getInt()
	{
		checkType((byte)2);
		// The cast keeps only the low 32 bits of longValue.
		return (int)longValue;
	}

	public final int getSmallInt()
	{
		checkType((byte)5);
		return (int)longValue;
	}

	public final String getText()
	{
		checkType((byte)10);
		return stringValue;
	}

	public final String getBinary()
	{
		checkType((byte)11);
		return stringValue;
	}

	public final String getHex()
	{
		checkType((byte)12);
		return stringValue;
	}

	public final String getBase64()
	{
		checkType((byte)13);
		return stringValue;
	}

	DataElement()
	{
	}

	DataElement(ResponseReader source)
	{
		this.source = source;
	}

	public final byte getType()
	{
		return type;
	}

	final void setArrayType(byte arrayType)
	{
		this.arrayType = arrayType;
	}

	public final boolean isObjectType()
	{
		return type == 16 || type == 15 || type == 14;
	}

	public final String getNonNullString()
	{
		if (type == 10 || type == 11 || type == 12 || type == 13)
			return stringValue;
		else
			return null;
	}

	public final String getNameString()
	{
		return name;
	}

	final void setType(byte type)
	{
		this.type = type;
		// Resetting here keeps an earlier array's element kind from carrying over, so setArrayType
		// must be called after setType.
		arrayType = -1;
	}

	final void setName(String name)
	{
		this.name = name;
	}

	final void setLongValue(long longValue)
	{
		this.longValue = longValue;
	}

	final void setStringValue(String stringValue)
	{
		this.stringValue = stringValue;
	}

	private final void checkType(byte expectedType)
	{
		// The checked ParseException is caught and passed through rethrowUnchecked so it can leave
		// a method without a throws clause.
		try {
			if (type != expectedType)
				throw new ParseException("[Element.checkType]");
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	public final Object getArray(int expectedArrayType)
	{
		try {
			if (type != 16)
				throw new ParseException(
						"wrong element type - should be array");
			// Passing -1 accepts whatever kind is stored; for example, stored 2 and expected 5
			// gives "wrong array type: 5 expected, got 2".
			if (expectedArrayType != -1)
			{
				if (arrayType == -1)
					return source.readArray((byte) expectedArrayType);
				if (expectedArrayType < 0 || expectedArrayType > 13)
					throw new IllegalArgumentException(
							"[Element.getArray] bad expectedType parameter");
				if (expectedArrayType != arrayType)
					throw new ParseException(
							(new StringBuffer())
									.append("wrong array type: ")
									.append(expectedArrayType)
									.append(" expected, got ")
									.append(arrayType)
									.toString());
			}
			return source.readArray(arrayType);
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

	public final boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj == null || !(obj instanceof DataElement))
			return false;
		DataElement dataelement = (DataElement) obj;
		if (name == null ? dataelement.name != null
				: !name.equals(dataelement.name))
			return false;
		if (type != dataelement.type)
			return false;
		// The source and arrayType fields are not compared, and the string check runs only when
		// this element holds a string.
		if (stringValue != null
				&& !stringValue.equals(dataelement.stringValue))
			return false;
		return longValue == dataelement.longValue;
	}

	/** Rethrows an exception without declaring it */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
	{
		// Because T is erased, the cast does not change the throwable; the RuntimeException return
		// type lets callers write "throw".
		throw (T) thrown;
	}
}
