/*
 * Keeps ListItem entries in a Vector and mirrors them into the form. It tracks how many items are
 * markable and how many are marked. From those counts it adds or removes the toggle, sort,
 * check-all and uncheck-all commands to match the contents. addItem, removeItem and clearItems
 * refresh the command set after each change. sortItems reorders the Vector with an insertion sort
 * keyed on the current mode and direction, then re-appends every item. Static row metrics and
 * fonts are set once in the static initializer. Helper classes read them through package-level
 * accessors, which also expose per-list state such as the item Vector, the selected item and the
 * select/deselect commands.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;

/**
 * A form that holds ListItem entries and provides optional commands for
 * marking, sorting and toggling the items.
 */

public class CustomList extends CommandForm {
    // Screen design fields

    private int normalItemHeight = 32;

    // Title and row metrics
    private static int wideItemHeight;

    /**
     * getRowHeight and getRowWidth return this normal pair for every row type except 2, which gets
     * the wide pair; the static initializer sets 24 here and 48 for the wide pair.
     */
    private static int normalRowHeight;

    private static int normalRowWidth;

    private static int wideRowHeight;

    private static int wideRowWidth;

    protected static int markWidth;

    protected static int markHeight;

    // Shared fonts
    public static final Font plainFont;

    private static Font boldFont;

    private static Font smallFont;

    // Default fonts
    private Font itemFont = CustomList.plainFont;

    /**
     * These instance fields copy the static fonts when each list is constructed; the static
     * initializer has already run by then, so they hold the created fonts.
     */
    private Font itemBoldFont = CustomList.boldFont;

    private Font itemSmallFont = CustomList.smallFont;

    // Sorting mode
    private short sortingMode;

    /**
     * Allowed modes, each from 1 to 5, or null when sorting is disabled. sortingMode is 0 when the
     * list was built without modes, -1 after the constructor or an insert, or otherwise the mode
     * last passed to setSortingMode.
     */
    private final short[] sortingModes;

    // Sorting direction
    private boolean sortDescending;

    // List contents
    private Vector items;

    /**
     * Number of marked items; removeItem and clearItems lower it, and updateSortCommands compares
     * it with uncheckedCount to choose the marking commands.
     */
    protected int checkedCount;

    private int uncheckedCount;

    // Item selection fields
    private final boolean sortable;

    /**
     * Set through setSelectedItem and read by getSelectedItem and getSelectedNames.
     */
    private ListItem selectedItem;

    // Command fields
    private final Command selectCommand;

    private final Command deselectCommand;

    private final Command checkAllCommand;

    private final Command uncheckAllCommand;

    private final Command sortCommand;

    private final Command toggleCommand;

    /**
     * Creates a new CustomList with the specified title. If sorting is
     * enabled, only the specified sorting modes (besides mode 0) will be
     * allowed.
     */

    public CustomList( final short title, final boolean markable,
            final short[] sortingModes, final boolean toggleable ) {
        super( TextResources.getString( title ) );
        // The markable flag is stored as sortable; when it is true the four marking commands below
        // are non-null, which updateSortCommands relies on.
        this.sortable = markable;
        this.items = new Vector();
        if ( markable ) {
            this.selectCommand = new IdCommand(
                    ( short )7, ( short )62, Command.OK, 1 );
            this.deselectCommand = new IdCommand(
                    ( short )8, ( short )102, Command.OK, 1 );
            this.checkAllCommand = new IdCommand(
                    ( short )9, ( short )63, Command.OK, 13 );
            this.uncheckAllCommand = new IdCommand(
                    ( short )10, ( short )103, Command.OK, 14 );
        } else {
            this.selectCommand = null;
            this.deselectCommand = null;
            this.checkAllCommand = null;
            this.uncheckAllCommand = null;
        }
        // Without modes the mode stays 0, which setSortingMode rejects with IllegalStateException
        // and sortItems treats as nothing to sort.
        if ( sortingModes == null ) {
            this.sortCommand = null;
            this.sortingModes = null;
            this.sortingMode = 0;
        } else {
            if ( sortingModes.length == 0 ) {
                Log.info( "[CustomList.CustomList] no sorting mode defined " );
                throw new IllegalArgumentException(
                        "No sorting modes defined" );
            }
            // Every listed mode must be 1 to 5; one bad entry rejects the whole array with
            // IllegalArgumentException.
            for( int i = 0; i < sortingModes.length; i++ ) {
                switch ( sortingModes[ i ] ) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    break;
                default: {
                    Log.info( "[CustomList.CustomList] invalid sorting mode " );
                    throw new IllegalArgumentException(
                            "Invalid sorting mode" );
                }
                }
            }
            // With a single mode there is nothing to switch between, so no sort command is
            // created; setSortingMode can still apply that mode.
            if ( sortingModes.length == 1 ) {
                this.sortCommand = null;
            } else {
                this.sortCommand = new IdCommand(
                        ( short )4, ( short )91, Command.OK, 12 );
            }
            // -1 matches no valid mode, so the first setSortingMode call uses the mode's default
            // direction instead of inverting.
            this.sortingMode = -1;
            this.sortingModes = sortingModes;
        }
        if ( toggleable ) {
            this.toggleCommand = new IdCommand(
                    ( short )6, ( short )15, Command.OK, 11 );
        } else {
            this.toggleCommand = null;
        }
    }

    public final void addItem( final ListItem item ) {
        this.insertItem( item, true );
    }

    /**
     * With display false the item joins only the Vector; the form and commands stay unchanged
     * until something such as sortItems re-appends every Vector item.
     */
    public final void insertItem( final ListItem item,
            final boolean display ) {
        this.sortingMode = -1; // Resets the sorting mode as all items change
        this.items.addElement( item );
        // uncheckedCount counts the markable items, whether or not they are marked; removeItem
        // takes them off again.
        if ( !ListItem.isMarkingDisabled( item ) ) {
            this.uncheckedCount++;
        }
        if ( display ) {
            this.append( item );
            this.updateCommands();
        }
    }

    /**
     * size() counts form entries, not the Vector, so toggle and sort appear only once the form
     * shows at least one item; the marking commands are then refreshed through updateSortCommands.
     */
    protected void updateCommands() {
        if ( this.size() == 0 ) {
            if ( this.toggleCommand != null ) {
                this.removeCommand( this.toggleCommand );
            }
            if ( this.sortCommand != null ) {
                this.removeCommand( this.sortCommand );
            }
        } else {
            if ( this.toggleCommand != null ) {
                this.addCommand( this.toggleCommand );
            }
            if ( this.sortCommand != null ) {
                this.addCommand( this.sortCommand );
            }
        }
        this.updateSortCommands();
    }

    public ListItem removeItem( final int itemIndex ) {
        ListItem item = null;
        synchronized ( this.items ) {
            // An out-of-range index returns null and changes nothing.
            if ( ( itemIndex < 0 ) || ( itemIndex >= this.items.size() ) ) {
                return null;
            }
            item = ( ListItem )this.items.elementAt( itemIndex );
            // Counters are lowered before updateCommands runs so it sees the new totals; the same
            // index is deleted from the form and the Vector, so both must list items in the same
            // order.
            if ( !ListItem.isMarkingDisabled( item ) ) {
                this.uncheckedCount--;
            }
            if ( item.isMarked() ) {
                this.checkedCount--;
            }
            this.delete( itemIndex );
            this.items.removeElementAt( itemIndex );
            this.updateCommands();
        }
        return item;
    }

    public final ListItem getSelectedItem() {
        return this.selectedItem;
    }

    public final ListItem[] getItems() {
        ListItem[] items = null;
        // Returns null, not an empty array, when nothing is marked; the array is sized from
        // checkedCount, so it relies on that count equaling the marked items found by the scan.
        if ( this.checkedCount != 0 ) {
            items = new ListItem[ this.checkedCount ];
            int j = 0;
            ListItem item;
            synchronized ( this.items ) {
                for( int i = 0; i < this.items.size(); i++ ) {
                    item = ( ListItem )this.items.elementAt( i );
                    if ( item.isMarked() ) {
                        items[ j++ ] = item;
                    }
                }
            }
        }
        return items;
    }

    public final void checkAll() {
        this.setAllChecked( true );
    }

    public final void uncheckAll() {
        this.setAllChecked( false );
    }

    /**
     * Each item goes to ListItem.setMarked with false as the third argument, where commandAction
     * passes true; this method does not change checkedCount itself before refreshing the marking
     * commands.
     */
    private void setAllChecked( final boolean selected ) {
        synchronized ( this.items ) {
            for( int i = 0; i < this.items.size(); i++ ) {
                final ListItem item = ( ListItem )this.items.elementAt( i );
                ListItem.setMarked( item, selected, false );
            }
        }
        this.updateSortCommands();
    }

    protected void updateSortCommands() {
        if ( this.sortable ) {
            // uncheckedCount is the number of markable items. Example: 3 markable with 0 marked
            // shows only check-all, 3 with 3 shows only uncheck-all, 3 with 1 shows both, 0
            // markable shows neither.
            final boolean nonEmpty = this.uncheckedCount > 0;
            if ( !nonEmpty ) {
                this.removeCommand( this.uncheckAllCommand );
                this.removeCommand( this.checkAllCommand );
            } else if ( this.checkedCount == 0 ) {
                this.removeCommand( this.uncheckAllCommand );
                this.addCommand( this.checkAllCommand );
            } else if ( this.checkedCount == this.uncheckedCount ) {
                this.removeCommand( this.checkAllCommand );
                this.addCommand( this.uncheckAllCommand );
            } else { // both commands need to be added
                this.addCommand( this.checkAllCommand );
                this.addCommand( this.uncheckAllCommand );
            }
        }
    }

    public final String[] getSelectedNames() {
        // Returns null when the list has no toggle command or no item is selected; otherwise the
        // selected item's sub-lines.
        if ( this.toggleCommand == null ) {
            return null;
        }
        final ListItem ls = this.selectedItem;
        if ( ls == null ) {
            return null;
        }
        return ls.getSubLines();
    }

    public final short[] getSortingModes() {
        return this.sortingModes;
    }

    public final short getSortingMode() {
        return this.sortingMode;
    }

    public void clearItems() {
        // Both counters return to zero with the Vector, so the following updateCommands withdraws
        // the marking commands too.
        this.items.removeAllElements();
        this.checkedCount = 0;
        this.uncheckedCount = 0;
        this.deleteAll();
        this.updateCommands();
    }

    public void setSortingMode( final short newMode ) {
        Log.info( "[CustomList.setSortingMode] mode=" + newMode + ",current="
                + this.sortingMode );
        // Validation comes first, so a mode outside sortingModes throws IllegalArgumentException.
        // Mode 0 passes it but then fails either at the disabled check or in the switch's default
        // branch.
        this.checkSortingMode( newMode );
        boolean invert = false;
        if ( this.sortingMode == 0 ) {
            throw new IllegalStateException( "Sorting disabled" );
        }
        // Choosing the current mode again flips the direction. A new mode starts ascending for 1
        // and 3 and descending for 2, 4 and 5. Example: mode 2 twice in a row sorts descending,
        // then ascending.
        if ( newMode == this.sortingMode ) {
            invert = true;
        } else {
            switch ( newMode ) {
            case 1:
            case 3:
                this.sortDescending = false;
                break;
            case 2:
            case 4:
            case 5:
                this.sortDescending = true;
                break;
            default: {
                Log.info( "[CustomList.setSortingMode] invalid sorting mode " );
                throw new IllegalArgumentException( "Invalid sorting mode" );
            }
            }
        }
        this.sortingMode = newMode;
        if ( invert ) {
            this.sortDescending = !this.sortDescending;
        }
        this.sortItems();
    }

    /**
     * Sorts the items using insertion sort and displays them again.
     */

    public final void sortItems() {
        // An empty list or disabled sorting leaves everything as is; otherwise the form is emptied
        // first and every item is appended again in the new order.
        if ( ( this.items.size() > 0 )
                && ( this.sortingMode != 0 ) ) {
            this.deleteAll();
            final Vector list = this.items;
            final int count = this.items.size() - 1;
            final short mode = this.sortingMode;
            final boolean descending = this.sortDescending;
            int i, j;
            ListItem value;
            // Actual insertion sort algorithm
            for( i = 1; i <= count; i++ ) {
                j = i - 1;
                value = ( ListItem )list.elementAt( i );
                while ( ( j >= 0 )
                        && ( ( ListItem )list.elementAt( j ) ).compareItems( value, mode,
                                descending ) > 0 ) {
                    list.setElementAt( list.elementAt( j ), j + 1 );
                    j--;
                }
                list.setElementAt( value, j + 1 );
            }
            // Display sorting result
            synchronized ( this.items ) {
                final int size = this.items.size();
                for( i = 0; i < size; i++ ) {
                    value = ( ListItem )this.items.elementAt( i );
                    // Every item's highlight is cleared before it is re-appended, then the
                    // commands are refreshed for the repopulated form.
                    ListItem.clearHighlight( value, false );
                    this.append( value );
                }
                this.updateCommands();
            }
        }
    }

    private void checkSortingMode( final short mode ) {
        // Mode 0 is always accepted; any other mode must appear in sortingModes, and a null array
        // rejects every non-zero mode.
        if ( mode == 0 ) {
            return;
        }
        boolean isValid = false;
        for( int i = 0; ( this.sortingModes != null )
                && ( i < this.sortingModes.length ); i++ ) {
            if ( this.sortingModes[ i ] == mode ) {
                isValid = true;
                break;
            }
        }
        if ( !isValid ) {
            throw new IllegalArgumentException( "Invalid sorting mode" );
        }
    }

    /**
     * Here and in getRowWidth, type 2 selects the wide metrics and every other value the normal
     * ones.
     */
    public static final int getRowHeight( final int rowType ) {
        if ( rowType == 2 ) {
            return CustomList.wideRowHeight;
        } else {
            return CustomList.normalRowHeight;
        }
    }

    public static final int getRowWidth( final int iconType ) {
        if ( iconType == 2 ) {
            return CustomList.wideRowWidth;
        } else {
            return CustomList.normalRowWidth;
        }
    }

    /**
     * Truncates the specified text to fit into the specified target width
     * in the given font and appends three dots to indicate truncation.
     */

    public static final String truncateText( final String input,
            final int width, final Font font ) {
        // Text that fits is returned unchanged. Otherwise prefixLimit is the room left beside the
        // three dots; when that room is no wider than the dots themselves, the result is an empty
        // string.
        if ( font.stringWidth( input ) > width ) {
            final int suffixWidth = font.stringWidth( "..." );
            final int prefixLimit = width - suffixWidth;
            int prefixLength = 0;
            if ( suffixWidth >= prefixLimit ) {
                return "";
            }
            // The following loop will definitely terminate with value >= 1
            do {
                // The prefix grows one character at a time until it first exceeds prefixLimit,
                // then steps back one. The whole input is wider than the limit, so growth stops by
                // input.length(). Example: width 100, dots 12 pixels wide, 8-pixel characters give
                // a limit of 88. The 12th character reaches 96, so 11 characters plus the dots are
                // returned.
                prefixLength++;
            } while ( font.substringWidth( input, 0, prefixLength ) <= prefixLimit );
            // If even the first character is too wide, this leaves 0 and the result is only the
            // three dots.
            prefixLength--;
            final StringBuffer sb = new StringBuffer( prefixLength
                    + "...".length() );
            sb.append( input.substring( 0, prefixLength ) );
            sb.append( "..." );
            return sb.toString();
        } else {
            return input;
        }
    }

    public void commandAction( final Command action, final Item item ) {
        // Select and deselect mark or unmark the item the command came from; every other command
        // goes to CommandForm.
        if ( action == CustomList.this.selectCommand ) {
            ListItem.setMarked( ( ListItem )item, true, true );
        } else if ( action == CustomList.this.deselectCommand ) {
            ListItem.setMarked( ( ListItem )item, false, true );
        } else {
            super.commandAction( action, item );
        }
    }

    // Accessors used by the list's helper classes

    static int setNormalItemHeight( final CustomList list, final int value ) {
        // These package-level setters each return the value they stored.
        return list.normalItemHeight = value;
    }

    static int setNormalRowWidth( final int value ) {
        return CustomList.normalRowWidth = value;
    }

    static int getNormalItemHeight( final CustomList list ) {
        return list.normalItemHeight;
    }

    static int setNormalRowHeight( final int value ) {
        return CustomList.normalRowHeight = value;
    }

    static int getNormalRowWidth() {
        return CustomList.normalRowWidth;
    }

    static int setWideItemHeight( final int value ) {
        return CustomList.wideItemHeight = value;
    }

    static int setWideRowWidth( final int value ) {
        return CustomList.wideRowWidth = value;
    }

    static int getWideItemHeight() {
        return CustomList.wideItemHeight;
    }

    static int setWideRowHeight( final int value ) {
        return CustomList.wideRowHeight = value;
    }

    static int getWideRowWidth() {
        return CustomList.wideRowWidth;
    }

    static boolean isSortable( final CustomList list ) {
        return list.sortable;
    }

    static Command getSelectCommand( final CustomList list ) {
        return list.selectCommand;
    }

    static Font getItemFont( final CustomList list ) {
        return list.itemFont;
    }

    static Font getItemBoldFont( final CustomList list ) {
        return list.itemBoldFont;
    }

    static Font getItemSmallFont( final CustomList list ) {
        return list.itemSmallFont;
    }

    static Command getDeselectCommand( final CustomList list ) {
        return list.deselectCommand;
    }

    static Vector getItems( final CustomList list ) {
        return list.items;
    }

    static void focusEdgeItem( final CustomList list, final boolean lastItem ) {
        final CustomList source = list;
        // Focuses the last or first Vector item through ViewHandler; a null or empty Vector leaves
        // the focus unchanged.
        if ( source.items != null ) {
            if ( source.items.size() > 0 ) {
                Item edge;
                if ( lastItem ) {
                    edge = ( Item )source.items.lastElement();
                } else {
                    edge = ( Item )source.items.firstElement();
                }
                ViewHandler.getInstance().setCurrentItem( edge );
            }
        }
    }

    static ListItem setSelectedItem( final CustomList list,
            final ListItem lf ) {
        return list.selectedItem = lf;
    }

    static {
        // Metrics and fonts are fixed here once, before any instance exists; wide rows are twice
        // the normal 24-pixel size.
        CustomList.wideItemHeight = 60;
        CustomList.normalRowHeight = 24;
        CustomList.normalRowWidth = 24;
        CustomList.wideRowHeight = 48;
        CustomList.wideRowWidth = 48;
        CustomList.markWidth = 24;
        CustomList.markHeight = 24;
        plainFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM );
        CustomList.boldFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_MEDIUM );
        CustomList.smallFont = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL );
    }
}
