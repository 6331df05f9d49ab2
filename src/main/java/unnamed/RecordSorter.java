package unnamed;

import java.io.IOException;

/**
 * Sorts a table's records by a key taken from each one. Keys and record indices are kept in
 * parallel lists, so every key swap must also swap the record index at the same positions.
 */
public class RecordSorter {

    private DataFile table;
    private RecordCursor cursor;
    private IntList index;
    private ElementDataVector keys;
    private int currentIndex;
    private boolean sorted = false;
    private KeyComparator comparator = null;
    
    public RecordSorter(DataFile table) {
        this.index = new IntList();
        this.keys = new ElementDataVector();
        this.currentIndex = -1;
        this.table = table;
        this.cursor = table.getDataObjectPrototype();
    }
    
    public final void sort(KeyComparator comparator) throws IOException {
        if (comparator == null) {
            Log.error("[DataAccess.sort] comparator param NULL! IGNORED!");
            return;
        }
        // Keys are reloaded only when a different comparator object is passed, compared by
        // identity. The same comparator after a sort does nothing.
        if (this.comparator == comparator && sorted) {
            return;
        }
        if (this.comparator != comparator) {
            this.comparator = comparator;
            this.loadKeys(comparator);
        }
        // An empty list skips quickSort, which would index out of range with right = -1.
        if (keys.size() > 0) {
            this.quickSort(keys.getElementData(), 0, keys.size() - 1, comparator);
        }
        sorted = true;
    }

    private void loadKeys(KeyComparator comparator) throws IOException {
        if (comparator == null) {
            Log.debug("[DataAccess.loadKeys] comparator param NULL! IGNORED!");
            return;
        }
        // Both lists are cleared and filled together, so position i in keys always belongs to
        // position i in index.
        keys.removeAllElements();
        this.index.clear();

        final FileDirectory directory = table.getIndex();
        final int count = directory.getSize();
        for (int i = 0; i < count; i++) {
            final int recordIndex = directory.getValue(i);
            // The same cursor object is refilled for every record, so a key must not rely on the
            // cursor's later state.
            table.readDataObjectAt(recordIndex, cursor);
            final Object key = comparator.extractKey(cursor);
            keys.addElement(key);
            this.index.add(recordIndex);
        }
    }

    public final RecordCursor firstRecord(
    		final RecordCursor record) throws IOException {
        // Returns null while no keys are loaded, including before the first sort.
        if (keys.size() == 0) {
            return null;
        }
        currentIndex = 0;
        return table.readDataObjectAt(index.items[currentIndex], record);
    }

    /**
     * Partitions around the middle key, recursing on the left part and looping on the right, so
     * only one side adds stack depth.
     */
    private void quickSort(final Object[] data, int left, int right,
    		final KeyComparator comparator) {
        do {
            int leftI = left;
            int rightI = right;
            // The unsigned shift keeps the midpoint correct even if left + right overflows int.
            final Object h = data[(left + right) >>> 1];
            while (true) {
                while (comparator.compareKeys(data[leftI], h) < 0) {
                    leftI++;
                }
                while (comparator.compareKeys(data[rightI], h) > 0) {
                    rightI--;
                }
                if (leftI <= rightI) {
                    final Object s = data[leftI];
                    data[leftI] = data[rightI];
                    data[rightI] = s;
                    this.index.swap(leftI, rightI);
                    leftI++;
                    rightI--;
                    if (leftI > rightI) {
                        break;
                    }
                } else {
                    break;
                }
            }
            // sort the left part recursively, continue with the right part
            if (rightI > left) {
                quickSort(data, left, rightI, comparator);
            }
            left = leftI;
        } while (left < right);
    }
    
    /**
     * Leaves table, index and keys null, so sort or firstRecord on this instance throws
     * NullPointerException.
     */
    public RecordSorter() {
    }
    
    
    /** Returns 1 if both arguments are the same object. Returns -1 if the
     * second one is null or the classes differ. Returns 0 if both are of
     * equal class.
     */
    public static byte compareClasses(Object o1, Object o2) {
        if (o1 == o2) {
            return 1; // Both are the same object or both are null.
        }
        if (o2 == null) {
            return -1; // o1 is not null, o2 is null.
        }
        if (o1.getClass() != o2.getClass()) {
            return -1; // Both are of different class.
        }
        return 0; // Both are of equal class.
    }
    
    /** Evaluates given value for TRUE. Returns true if given value equals
     * to 1 and false otherwise.
     */
    public static boolean isTrue(byte value) {
        if (value == 1) {
            return true;
        }
        return false;
    }    
    
    /** Returns false if one of the given objects is null and the another is not.
     * and false if both objects are not equal.
     */
    public static boolean equalsNullSafe(Object obj1, Object obj2) {
        if (obj1 == obj2) return true;
        if (obj1 == null && obj2 == null) return true;
        if (obj1 != null && obj1.equals(obj2)) return true;
        
        return false;
    }
    
    /** Utility function to test equality of two string array. Returns true if
     * both the array are null or they contains same strings in the same order
     */
    public static boolean equalsStringArrays(String[] arr1, String[] arr2) {
        if ((arr1 == null && arr2 != null) || (arr1 != null && arr2 == null)) {
            return false;
        }                             
        if (arr1 != null) {
            if (arr1.length != arr2.length) {
                return false;
            }
            for (int i=0; i < arr2.length; i++) {
                if (!RecordSorter.equalsNullSafe(arr1[i], arr2[i])) {
                    return false;
                }
            }
        }
        return true;
    }
}
