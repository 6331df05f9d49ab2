/*
 * Static helpers: a linear string lookup, a path splitter, and opening and closing of local
 * message connections. Open and close are both static synchronized, so they share the class lock
 * and never run at the same time; errors from close are ignored.
 */
package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;

import java.io.IOException;

import javax.microedition.io.Connector;

public final class ConnectionHelper {
    
    // text entities
    private static final char[] forbiddenCharacters = new char[] {
     '&', '"', '\'', '>', '<' };
    private static final String[] entityMappings = new String[] {
     "&amp;", "&quot;", "&apos;", "&gt;", "&lt;" };

    /**
     * Returns the first index whose entry equals str, or -1. Entries must be non-null, and a null
     * str gives -1.
     */
    public static int indexOfString(String str, String[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(str))
				return i;
		}
		return -1;
	}

    /**
     * Returns a two-string array containing the directory
     * and file-name parts of a path.
     * 
     * E.g. "/dir/subdir/file.ext" would return
     *   array[0] == "/dir/subdir/"
     *   array[1] == "file.ext"
     */
    public static final String[] splitPath(String path) {
        String[] parts = new String[2];
        if (path == null || path.length() == 0)
            return parts;
        // With no slash both parts stay null, e.g. "file.ext" gives {null, null}; a trailing slash
        // gives an empty name, e.g. "/dir/" gives {"/dir/", ""}.
        int slash = path.lastIndexOf('/');
        if (slash == -1) return parts;
        parts[0] = path.substring(0, slash + 1);
        parts[1] = path.substring(slash + 1);
        return parts;
    }

    public static synchronized LocalMessageProtocolConnection openConnection(String protocol) throws IOException {
		// A URL naming another kind of connection fails the cast with a ClassCastException.
		return (LocalMessageProtocolConnection) Connector.open(protocol, Connector.READ_WRITE, true);
    }

    public static synchronized void closeConnection(LocalMessageProtocolConnection con) {
        if (con != null) {
            try {
                con.close();
            } catch (Exception e) { 
            }
        }
    }
    
}
