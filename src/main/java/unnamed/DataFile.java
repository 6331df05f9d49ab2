package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Data file of records of one type, with an index of record offsets. Also holds date formatting
 * helpers.
 */
public class DataFile {
    /** File name. */
    private String fileName;

    /** Name part of the file path, used when replacing the file after compaction. */
    private String baseName;

    /** Access to the data file. */
    private DataSource store;

    /** Current write output stream */
    private DataOutputStream output;

    /** Current positioned random I/O stream */
    private SeekableDataInput cursor;

    /** Cache of the file index. */
    private FileDirectory index;

    /** Record object used for reading and writing during compaction. */
    private RecordCursor dataObject;

    /** Compact when this percentage of the data is flagged for deletion. */
    private int compactPercent;

    /** Internal status flags */
    private boolean busy, closed;

    /** When set, compaction will take course. */
    private boolean compactEnabled;

    /** Index of the next record for readNextDataObject() */
    private int readPosition;

    /**
     * Constructs a DataFile instance and loads its index.
     * 
     * @param fileName
     *            The name of the file from which objects will be read and to which objects will be
     *            written.
     * @param prototype
     *            An instance of the class that represents the objects stored in this file.
     */
    public DataFile(String fileName, RecordCursor prototype) {
        // Compaction threshold: 10 percent.
        compactPercent = 10;
        this.fileName = fileName;
        store = new FileConnectionAccess();
        index = new FileDirectory(fileName);
        baseName = ConnectionHelper.splitPath(fileName)[1];
        dataObject = prototype;

        // A failed index load is only logged, and the instance is still created.
        try {
            index.loadDirectory();
        } catch (IOException e) {
            Log.info("[DataFile.init] " + e);
        }
    }

    /**
     * Returns the number of entries in this file.
     */
    public int getObjectCount() {
        return index.getSize();
    }

    /**
     * Returns the index object for this file.
     */
    public FileDirectory getIndex() {
        return index;
    }

    /**
     * Delete the specified object from this file.
     * 
     * @param dobj
     *            The record to delete.
     * @return Index position of the record, or -1
     */
    public int deleteDataObject(RecordCursor dobj) throws IOException {
        if (dobj == null) {
            Log.info("[DataFile.deleteDataObject] dataObject param NULL! IGNORED!");
            return -1;
        }

        int loc;

        // A record not found in the index returns -1, and compaction is not checked.
        if ((loc = getIndex().lookup(dobj.getIndex())) != -1) {
            try {
                index.deleteCurrentEntry();
            } catch (IOException e) {
                Log.info("[DataFile.deleteDataObject] " + e);
                // I/O errors are rethrown; any other failure is logged and reported as -1.
                throw e;
            } catch (Exception e) {
                Log.info("[DataFile.deleteDataObject] other exception " + e);
                return -1;
            }

            if (compactPercent > 0 && compactEnabled == true) {
                int compactThreshold = 0;
                // Integer percentage: a size of 50 gives a threshold of 5, so compaction runs once
                // getDeletedCount() exceeds 5. Sizes below 10 give 0.
                compactThreshold = (compactPercent * index.getSize()) / 100;

                if (compactThreshold < index.getDeletedCount()) {
                    compact();
                }
            }
        }

        return loc;
    }

    /**
     * Rewrites all indexed records into a new file, replaces the old file with it and resets the
     * index.
     */
    public void compact() throws IOException {
        DataSource tempStore = new FileConnectionAccess();
        tempStore.setName(fileName + ".new");
        DataOutputStream tempOutput = tempStore.openOutputStream(false);

        RecordCursor dObj;
        int limit = index.getSize();

        for (int i = 0; i < limit; ++i) {
            // Every record is read into the same prototype instance and written before the next
            // read. The new offset is taken before writing so the index points at the record's
            // start.
            dObj = readDataObjectAt(index.getValue(i), dataObject);
            int pos = tempStore.size();
            index.setValue(i, pos);
            dObj.writeTo(tempOutput); // throws IOException
        }

        // The old store is deleted and the new output closed before the new file takes baseName.
        store.setName(fileName);
        store.delete();
        store.flush();
        tempOutput.close();

        tempStore.setPath(baseName);
        tempStore.flush();

        // The index is reset only after every entry holds its new offset.
        index.reset();
    }

    /**
     * Add a new object to the end of this file.
     * 
     * @param dobj
     *            The record to save.
     * @param closeOutput
     *            Passed to the index with the new entry and stored as the closed state.
     */
    public int appendDataObject(RecordCursor dobj, boolean closeOutput) throws IOException {
        int offset;

        store.setName(fileName);
        output = store.openOutputStream(true);
        // The offset is read before writing, so the index entry points at the start of the new
        // record.
        offset = store.size();
        dobj.writeTo(output);
        getIndex().addEntry(dobj.getIndex(), offset, closeOutput);
        // When true, close() and shutdown() skip saving the index.
        closed = closeOutput;

        return offset;
    }

    /**
     * Saves the index if the file hasn't already been closed. Closing an already closed file has
     * no effect.
     */
    public void close() throws IOException {
        // Repeated calls save nothing further.
        if (closed == true)
            return;

        getIndex().saveDirectory();
        closed = true;
    }

    /**
     * Reads the record stored at the given offset.
     * 
     * @param offset
     *            The location of a stored object.
     * @param dobj
     *            The record instance to be read into.
     */
    public RecordCursor readDataObjectAt(int offset, RecordCursor dobj) throws IOException {
        // A new cursor is opened on every read.
        openCursor();
        cursor.seek(offset);
        dobj.readFrom(cursor);

        return dobj;
    }

    /**
     * Sequentially reads all the objects in the DataFile. A call that follows the last record
     * returns <code>null</code>.
     * 
     * @param dobj
     *            The record instance to be read into.
     */
    public RecordCursor readNextDataObject(RecordCursor dobj) throws IOException {
        // Nothing resets readPosition, so each instance walks the records once.
        if (readPosition >= getObjectCount()) {
            return null;
        } else {
            openCursor();
            return readDataObjectAt(index.getValue(readPosition++), dobj);
        }
    }

    /**
     * Saves the index if the file isn't closed yet, then releases the streams, the store and the
     * index.
     */
    public void shutdown() throws IOException {
        if (closed == false) {
            index.saveDirectory();
        }

        cursor = null;
        output = null;
        store.flush();
        index.close();
    }

    /**
     * Clears the store and the index and marks the file as closed.
     */
    public void commit() {
        // These don't throw anything
        store.setName(fileName);
        store.delete();
        index.clearAll();

        closed = true;
    }

    private void openCursor() throws IOException {
        store.setName(fileName);
        cursor = store.openDataInput();
    }

    /**
     * Returns the record prototype of this file.
     */
    RecordCursor getDataObjectPrototype() {
        return dataObject;
    }

    /**
     * Disables compaction on delete; the argument is ignored.
     */
    public void disableCompaction(boolean enabled) {
        this.compactEnabled = false;
    }

    /**
     * All fields stay null; only the static helpers are usable on this instance.
     */
    public DataFile() {
    }

    public static String formatDate(long date) {
        // -1 means no date and is shown as "-".
        if (date == -1) {
            return "-";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(date));
        // Calendar months start at 0, so 1 is added. Month and day are not zero-padded: month
        // index 2 prints as "3".
        return replaceTokens(new String[] { "YYYY", Integer.toString(cal.get(Calendar.YEAR)), "MM",
                Integer.toString(cal.get(Calendar.MONTH) + 1), "DD",
                Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) }, TextResources
                .getString(4));
    }

    public static String formatDateTime(long date) {
        if (date == -1) {
            return "-";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(date));

        String am_pm = TextResources.getString(7);
        // The PM label replaces the AM label only when Calendar reports PM.
        if (cal.get(Calendar.AM_PM) == Calendar.PM) {
            am_pm = TextResources.getString(8);
        }
        // "hh" is Calendar.HOUR (0 to 11) and "HH" is HOUR_OF_DAY (0 to 23), both padded to two
        // digits.
        return replaceTokens(new String[] { "YYYY", Integer.toString(cal.get(Calendar.YEAR)), "MM",
                Integer.toString(cal.get(Calendar.MONTH) + 1), "DD",
                Integer.toString(cal.get(Calendar.DAY_OF_MONTH)), "hh", padZeros(
                        cal.get(Calendar.HOUR), 2), "HH", padZeros(cal.get(Calendar.HOUR_OF_DAY), 2),
                "mm", padZeros(cal.get(Calendar.MINUTE), 2), "XX", am_pm }, TextResources
                .getString(37));
    }

    public static long parseW3CDate(String s) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Fixed positions require at least 19 characters in the form YYYY-MM-DDThh:mm:ss, read
            // as GMT. Separators and any suffix are not checked. Milliseconds are not cleared, so
            // the result carries the current milliseconds.
            calendar.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.parseInt(s.substring(5, 7)) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(8, 10)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
            calendar.set(Calendar.SECOND, Integer.parseInt(s.substring(17, 19)));
            return calendar.getTime().getTime();
        } catch (NumberFormatException e) {
            Log.error("[DateTools.parseDateAndTimeInW3CDTF] " + e);
            // Only number errors become IllegalArgumentException; a string that is too short
            // throws StringIndexOutOfBoundsException.
            throw new IllegalArgumentException();
        }
    }

    /**
     * args holds token and replacement pairs; an odd length throws. Only the first occurrence of
     * each token is replaced, in order, so a replacement containing a later token is replaced too.
     * Example: {"MM", "3"} on "MM/DD" gives "3/DD".
     */
    public static String replaceTokens(String[] args, String source) {
        int newCapacity = 0;
        for (int i = 0; i < args.length; i += 2) {
            if (args[i].length() < args[i + 1].length()) {
                newCapacity += args[i + 1].length() - args[i].length();
            }
        }
        StringBuffer sb = new StringBuffer(source.length() + newCapacity);
        int beginIndex, endIndex;
        for (int i = 0; i < args.length; i += 2) {
            if ((beginIndex = source.indexOf(args[i])) != -1) {
                endIndex = beginIndex + args[i].length();
                sb.delete(0, sb.length());
                sb.append(source.substring(0, beginIndex));
                sb.append(args[i + 1]);
                sb.append(source.substring(endIndex, source.length()));
                source = sb.toString();
            }
        }
        return source;
    }

    /**
     * Pads the number with leading zeros to two digits; the length argument is not used.
     */
    public static String padZeros(int n, int length) {
        StringBuffer buffer = new StringBuffer(2);
        buffer.append(n);
        // Pads to two characters: 7 gives "07", while 123 and -5 are unchanged.
        while (buffer.length() < 2) {
            buffer.insert(0, '0');
        }
        return buffer.toString();
    }

} // end public class DataFile
