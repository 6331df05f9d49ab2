package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A Hashtable that also remembers the order in which keys were added with
 * putOrdered, so that they can be polled in that order.
 */

public final class SortedHashtable extends Hashtable {
    // Holds keys in the right order
    private Vector keyOrder = null;

    public SortedHashtable() {
        super();
    }

    /**
     * With sort false the entry is stored but pollKey never returns its key. Putting a key again
     * with sort true records it twice, so pollKey can return it twice.
     */
    public final Object putOrdered( final Object key, final Object value,
            final boolean sort ) {
        final Object ret = super.put( key, value );
        if ( sort ) {
            if ( this.keyOrder == null ) {
                this.keyOrder = new Vector();
            }
            this.keyOrder.addElement( key );
        }
        return ret;
    }

    /**
     * Removes only the first recorded occurrence of the key from the order.
     */
    public final Object remove( final Object key ) {
        final Object ret = super.remove( key );
        if ( this.keyOrder != null ) {
            this.keyOrder.removeElement( key );
            if ( this.keyOrder.size() == 0 ) {
                this.keyOrder = null; // free the memory
            }
        }
        return ret;
    }

    /**
     * Drops the recorded order along with the entries.
     */
    public final void clear() {
        super.clear();
        this.keyOrder = null;
    }

    /**
     * Retrieves the oldest ordered key and removes it from the key order;
     * the entry itself stays in the table.
     * 
     * @return key of the first ordered object added to the hashtable or null
     *         if no ordered key is left
     */

    public final Object pollKey() {
        // keyOrder is null whenever no ordered key is left, so this check also covers the empty
        // case.
        if ( this.keyOrder == null ) {
            return null;
        } else {
            final Object key = this.keyOrder.elementAt( 0 );
            this.keyOrder.removeElementAt( 0 );
            if ( this.keyOrder.size() == 0 ) {
                this.keyOrder = null;
            }
            return key;
        }
    }
}
