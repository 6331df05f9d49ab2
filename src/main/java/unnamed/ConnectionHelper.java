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
     * Linear exact match. Array entries must be non-null, and a null str returns -1.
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
        // Null, empty, or no '/' leaves both elements null. "/file" gives ["/", "file"] and "dir/"
        // gives ["dir/", ""].
        String[] a = new String[2];
        if (path == null || path.length() == 0)
            return a;
        int p = path.lastIndexOf('/');
        if (p == -1) return a;
        a[0] = path.substring(0, p + 1);
        a[1] = path.substring(p + 1);
        return a;
    }

    public static synchronized LocalMessageProtocolConnection openConnection(String protocol) throws IOException {
		// The third argument asks for timeout exceptions. A protocol that opens some other
		// connection type fails the cast with ClassCastException.
		return (LocalMessageProtocolConnection) Connector.open(protocol, Connector.READ_WRITE, true);
    }

    /**
     * Accepts null; a failure while closing is ignored.
     */
    public static synchronized void closeConnection(LocalMessageProtocolConnection con) {
        if (con != null) {
            try {
                con.close();
            } catch (Exception e) { 
            }
        }
    }
    
}
