package unnamed;

/**
 * Comparator for keys.
 */
public interface KeyComparator {
    /**
     * Extracts a key from the given data record cursor.
     *
     * @param cursor the cursor for the data record from which to extract the key
     * @return the key object.
     */
    Object extractKey(RecordCursor cursor);
    
    /**
     * Compares two keys.
     *
     * @param key1 is the key to compare
     * @param key2 the other key
     * @return a negative integer, zero, or a positive integer as the first key is
     * less than, equal to, or greater than the other.
     */
    int compareKeys(Object key1, Object key2);
}
