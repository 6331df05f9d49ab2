/*
 * Converts a string to UTF-8 bytes, giving an empty array for null input. The static block encodes
 * three fixed strings and discards the results.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class Utf8Encoder {

	static {
		toUtf8Bytes("<link rel=\"related\" type=\"");
		toUtf8Bytes("\" href=\"");
		toUtf8Bytes("\"/>\n");
	}

	public static final byte[] toUtf8Bytes(String string) {
		if (string == null) return new byte[0];

		try {
			return string.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {}

		return null;
	}
}
