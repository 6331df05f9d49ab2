/*
 * Holds a launch mode index and a list of file paths. It is built either directly or by reading
 * launch_mode, files and the closing event element, in that order, from a binary XML stream.
 */
package unnamed;

import java.io.IOException;

public final class LaunchParams {

	private static String[] launchModes = new String[] { "Settings",
			"Upload", "StandAlone" };

	private final int launchMode;
	private final String[] files;

	public LaunchParams(int launchMode, String[] files) {
		this.launchMode = launchMode;
		this.files = files;
	}
	
	LaunchParams(BinaryXmlReader reader) throws IOException {

		// The mode name maps to its position in launchModes, e.g. "Upload" gives 1. Unknown names
		// throw.
		int index = ConnectionHelper.indexOfString(reader.readElementByName("launch_mode")
						.getString(), launchModes);
		if (index == -1)
			throw new IOException("bad launch mode");

		launchMode = index;

		// 11 is the byte string element type
		files = (String[]) reader.readElementByName("files").getArray(11);

		// Paths without a leading slash get one, e.g. "a.jpg" becomes "/a.jpg". A null files list
		// is kept as null.
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].charAt(0) != '/')
				files[i] = "/" + files[i];
		}

		// Consumes the end marker (type -2) of the event element, so the whole message is read.
		reader.readElementOfType("event", -2);
	}

	public final int getLaunchMode() {
		return launchMode;
	}

	public final String[] getFiles() {
		return files;
	}

	public final boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (obj == null || !(obj instanceof LaunchParams))
			return false;

		LaunchParams lp = (LaunchParams) obj;
		// Equal when the modes match and the file lists match element by element in the same
		// order, or are both null.
		if (files == null || lp.files == null)
			return launchMode == lp.launchMode && files == lp.files;
		if (launchMode == lp.launchMode && files.length == lp.files.length) {
			for (int i = 0; i < files.length; i++) {
				if (!files[i].equals(lp.files[i]))
					return false;
			}
			return true;
		}

		return false;
	}
}
