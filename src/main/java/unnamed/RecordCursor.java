/*
 * A persistable record that also reports its index.
 */
package unnamed;

public interface RecordCursor extends Persistable {

    public int getIndex();
}
