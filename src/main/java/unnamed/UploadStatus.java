/*
 * Maps an upload status name to its position in a fixed list of names, ignoring case.
 */
package unnamed;

public final class UploadStatus {

    private static final String [] NAMES = {   "Queued",
                                        "Processing",
                                        "Cancelled",
                                        "Complete",
                                        "Suspended",
                                        "Resumed",
                                        "QueueFull",
                                        "OutOfMemory",
                                        "ImageTypeNotSupported",
                                        "FileNotFound",
                                        "InvalidParam",
                                        "InvalidID"
                                        };

    /**
     * A linear scan returns the first match, so "complete" gives 3. Unknown names and null give
     * -1, since equalsIgnoreCase returns false for null.
     */
    static final int indexOfName(String name) {
        for(int i = 0; i < NAMES.length; i++) {
            if(NAMES[i].equalsIgnoreCase(name)) return i;
        }
        return -1;
    }
}
