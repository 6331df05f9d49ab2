/*
 * Builds a form-based list whose items live in a Vector that mirrors the order of the visible form
 * entries. Items can be marked one by one or all at once, and selectedCount and markableCount
 * decide which select and deselect commands the menu offers. Sorting is optional: sortingMode is 0
 * when disabled, -1 after items were added without a later sort, and otherwise the active mode.
 * setSortingMode sorts the Vector by insertion and appends every item to the form again. Static
 * accessors give package code the fonts, commands, item Vector and focus state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;

import com.nokia.mid.appl.sa.upload.Messages;

/**
 * Defines a list of items. Items can optionally be marked, and the list
 * can optionally be sorted.
 */
public class ItemList extends BaseForm {

    private static Font normalFont;
    private static Font boldFont;
    private static Font smallFont;

    /**
     * Instance fonts copy the shared static fonts, which the static block has created before any
     * constructor runs.
     */
    private Font normalItemFont = normalFont;
    private Font boldItemFont = boldFont;
    private Font smallItemFont = smallFont;

    // the current sorting mode
    private short sortingMode = 0;

    // whether sorting is descending, or ascending
    private boolean descending = false;

    // supported sort modes
    private final short[] sortingModes;

    // list of items, synchronized
    private Vector items;

    // list selection
    protected int selectedCount;
    /**
     * Incremented in addItem for items that ListItem.isMarkable reports as markable, decremented
     * in removeItem and reset by clear; updateSelectCommands compares it with selectedCount.
     */
    private int markableCount;
    /**
     * Fixed at construction; when false, all four selection commands are null and
     * updateSelectCommands returns at once.
     */
    private final boolean selectable;

    // the currently focused item, or null
    private ListItem focusedItem = null;

    // selects currently highlighted item
    private final Command selectItemCommand;

    // deselects currently highlighted item
    private final Command deselectItemCommand;

    // select all items if some are unselected
    private final Command selectAllCommand;

    // deselect all items if some are selected
    private final Command deselectAllCommand;

    // sort menu item, only enabled if there are a multiple values in mode
    private final Command sortCommand;

    // the item info command, shown while the list is not empty
    private final Command infoCommand;

    static {
        normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Creates a new list form.
     * 
     * @param titleKey
     *            the localization key of the title
     * @param allowMultiSelection
     *            whether items of the list can be marked
     * @param sortingModes
     *            the enabled sorting modes, each from 1 to 5, or null to
     *            disable sorting
     * @param hasInfoCommand
     *            true if an info command should be available
     */
    public ItemList(final short titleKey, final boolean allowMultiSelection, final short[] sortingModes, final boolean hasInfoCommand) {
        super(Messages.getString(titleKey));
        this.selectable = allowMultiSelection;
        this.items = new Vector();
        if (selectable) {
            // Each command is created once and later recognized by identity in commandAction and
            // in addCommand/removeCommand, so it must not be recreated.
            selectItemCommand = new ActionCommand((short) 7, (short) 44, 4, 1);
            deselectItemCommand = new ActionCommand((short) 8, (short) 79, 4, 1);
            selectAllCommand = new ActionCommand((short) 9, (short) 45, 4, 13);
            deselectAllCommand = new ActionCommand((short) 10, (short) 80, 4, 14);
        } else {
            selectItemCommand = null;
            deselectItemCommand = null;
            selectAllCommand = null;
            deselectAllCommand = null;
        }

        // dynamic sorting depends on the number of sorting modes defined
        if (sortingModes == null) {
            // With null modes, sortingMode 0 marks sorting as disabled, and setSortingMode throws
            // IllegalStateException in that state.
            this.sortingMode = 0;
            this.sortCommand = null;
            this.sortingModes = null;
        } else {
            if (sortingModes.length == 0) {
                throw new IllegalArgumentException("No sorting modes defined"); //$NON-NLS-1$
            }
            // Every mode must be 1 to 5. An empty array or any other value fails here, at
            // construction, rather than later in setSortingMode.
            for (int i = 0; i < sortingModes.length; i++) {
                switch (sortingModes[i]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid sorting mode"); //$NON-NLS-1$
                }
            }
            // single sorting mode enabled = no sort menu
            if (sortingModes.length == 1) {
                this.sortCommand = null;
            } else {
                this.sortCommand = new ActionCommand((short) 4, (short) 69, 4, 12);
            }
            // -1 means not yet sorted, so the first setSortingMode call never matches the current
            // mode and starts from that mode's default direction.
            this.sortingMode = -1;
            this.sortingModes = sortingModes;
        }
        if (hasInfoCommand) {
            infoCommand = new ActionCommand((short) 6, (short) 99, 4, 11);
        } else {
            infoCommand = null;
        }
    }

    /**
     * Adds a new item to the list with immediate effect.
     * 
     * @param item
     *            is the item to add
     */
    public final void addItem(final ListItem item) {
        addItem(item, true);
    }

    /**
     * Adds a new item to the list.
     * 
     * @param item
     *            is the item to add
     * @param addToView
     *            if true, the item is added to form
     */
    public final void addItem(final ListItem item, boolean addToView) {

        // item added, must be sorted before being shown
        sortingMode = -1;
        // Because sortingMode was just set to -1, the next setSortingMode call, even with the
        // previous mode, starts from its default direction instead of reversing.
        items.addElement(item);
        if (ListItem.isMarkable(item)) {
            ++markableCount;
        }
        // With addToView false, the item sits only in the Vector and stays off the form with
        // commands unchanged, until sortItems appends all items again.
        if (addToView) {
            append(item);
            updateCommands();
        }
    }

    /**
     * Adds or removes the info and sort commands according to the list size,
     * and updates the selection commands.
     */
    protected void updateCommands() {
        // Uses the form's own size(), so items held only in the Vector do not count here.
        if (size() == 0) {
            if (infoCommand != null) {
                removeCommand(infoCommand);
            }
            if (sortCommand != null) {
                removeCommand(sortCommand);
            }
        } else {
            if (infoCommand != null) {
                addCommand(infoCommand);
            }
            if (sortCommand != null) {
                addCommand(sortCommand);
            }
        }
        updateSelectCommands();
    }

    /**
     * Removes an item from this form.
     * 
     * @return the item that was removed, or null if not removed
     */
    public ListItem removeItem(int pos) {
        // The form entry and the Vector element are removed at the same index, which relies on
        // both keeping one order, as addItem and sortItems maintain. An out-of-range pos returns
        // null and changes nothing.
        synchronized (items) {
            if (pos >= 0 && pos < items.size()) {
                final ListItem item = (ListItem) items.elementAt(pos);
                if (ListItem.isMarkable(item)) {
                    --markableCount;
                }
                if (item.isMarked()) {
                    --selectedCount;
                }
                delete(pos);
                items.removeElementAt(pos);
                updateCommands();
                return item;
            }
        }
        return null;
    }

    /**
     * Gets the currently focused item from this list. This is a convenience
     * method, and may not properly reflect the actual held state if the list
     * contents have changed after the call was made.
     * 
     * @return the item that currently has the focus within this list, or null
     */
    public final ListItem getFocusedItem() {
        return focusedItem;
    }

    /**
     * Gets the currently marked items from this list.
     * 
     * @return a list of the marked items, or null if none are marked
     */
    public final ListItem[] getMarkedItems() {
        if (selectedCount == 0) {
            return null;
        }
        ListItem item = null;
        // The array is sized from selectedCount and filled, in Vector order, with the items whose
        // isMarked is true.
        ListItem[] itemArray = new ListItem[selectedCount];
        int index = 0;
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                if ((item = (ListItem) items.elementAt(i)).isMarked()) {
                    itemArray[index++] = item;
                }
            }
        }
        return itemArray;
    }

    /**
     * Marks all items in the list as selected.
     */
    public final void selectAll() {
        setAllSelected(true);
    }

    /**
     * Marks all items in the list as not selected.
     */
    public final void deselectAll() {
        setAllSelected(false);
    }

    private void setAllSelected(boolean selected) {
        synchronized (items) {
            for (int i = 0; i < items.size(); i++) {
                // The selection commands are refreshed once after the loop, not once per item.
                ListItem.setMarked((ListItem) items.elementAt(i), selected, false);
            }
        }
        updateSelectCommands();
    }

    /**
     * Updates the select all/deselect all menu items.
     */
    protected void updateSelectCommands() {
        if (!selectable) {
            return;
        }
        // Examples: markableCount 0 removes both commands; 4 with selectedCount 0 offers only
        // select all; 4 with 4 offers only deselect all; 4 with 2 offers both.
        final boolean enableSelectAll = (markableCount > 0);
        if (!enableSelectAll) {
            removeCommand(deselectAllCommand);
            removeCommand(selectAllCommand);
        } else if (selectedCount == 0) {
            removeCommand(deselectAllCommand);
            addCommand(selectAllCommand);
        } else if (selectedCount == markableCount) {
            removeCommand(selectAllCommand);
            addCommand(deselectAllCommand);
        } else {
            addCommand(selectAllCommand);
            addCommand(deselectAllCommand);
        }
    }

    /**
     * Gets the labels of the item that has the focus.
     * 
     * @return the labels associated with this form, or null
     */
    public final String[] getFocusedItemLabels() {
        // Labels are offered only when the list has an info command, and null is returned while no
        // item has focus.
        if (infoCommand == null || focusedItem == null) {
            return null;
        }
        return focusedItem.getText();
    }

    /**
     * Gets the supported sorting modes.
     * 
     * @return a list of supported sorting modes.
     */
    public final short[] getSortingModes() {
        return sortingModes;
    }

    /**
     * Gets the current sorting mode.
     * 
     * @return the current sorting mode.
     */
    public final short getSortingMode() {
        return sortingMode;
    }

    /**
     * Empties this list of all elements.
     */
    public void clear() {
        items.removeAllElements();
        selectedCount = 0;
        markableCount = 0;
        deleteAll();
        updateCommands();
    }

    /**
     * Sets the sort mode for this list and sorts the list. Setting the current
     * mode again reverses the sorting direction.
     * 
     * @param mode
     *            the new sorting mode
     */
    public void setSortingMode(short mode) {
        Log.logInfo("[CustomList.setSortingMode] mode=" + mode + ",current=" + sortingMode); //$NON-NLS-1$ //$NON-NLS-2$
        validateSortingMode(mode);
        // sortingMode 0 marks a list built without sorting modes.
        if (sortingMode == 0) {
            throw new IllegalStateException("Sorting disabled");
        }
        // Choosing the active mode again flips the direction, while a new mode starts from its
        // default: 1 and 3 ascending, 2, 4 and 5 descending. For example, mode 2 chosen twice in a
        // row gives descending, then ascending.
        if (mode == sortingMode) {
            descending = !descending;
        } else {
            switch (mode) {
                case 1:
                case 3:
                    descending = false;
                    break;
                case 2:
                case 4:
                case 5:
                    descending = true;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid sorting mode");
            }
        }
        sortingMode = mode;
        sortItems();
    }

    /**
     * Sorts all the items in the list, using the existing order as the basis
     * if a better order cannot be determined.
     */
    public final void sortItems() {
        // The form is emptied first and then refilled in the sorted Vector order, so form
        // positions match Vector indices again.
        if (items.size() > 0 && sortingMode != 0) {
            deleteAll();
            insertionSort(items, items.size() - 1, sortingMode, descending);

            // under synchronization, re-set the order
            synchronized (items) {
                for (int i = 0, len = items.size(); i < len; i++) {
                    ListItem item = (ListItem) items.elementAt(i);
                    // Focus is cleared on each item as it is appended again.
                    ListItem.clearFocus(item, false);
                    append(item);
                }
                updateCommands();
            }
        }
    }

    // Sorts the items in place by insertion
    private static void insertionSort(final Vector array, final int last, final short order, final boolean desc) {
        // Earlier elements for which getOrder is positive shift one place right until item's slot
        // is found. Equal elements stay put, so ties keep their previous order. With orders 3,1,2:
        // i=1 moves 3 right and puts 1 first, then i=2 moves 3 right again, giving 1,2,3.
        for (int i = 1; i <= last; ++i) {
            int j = i - 1;
            // Copy the element to be sorted into a separate location
            ListItem item = (ListItem) array.elementAt(i);
            while (j >= 0 && ((ListItem) array.elementAt(j)).getOrder(item, order, desc) > 0) {
                array.setElementAt(array.elementAt(j), j + 1);
                --j;
            }
            array.setElementAt(item, j + 1);
        }
    }

    /**
     * Mode 0 is always accepted. Any other mode must appear in sortingModes, and with null
     * sortingModes every non-zero mode is rejected.
     */
    private void validateSortingMode(final short mode) {
        if (mode == 0) {
            return;
        }
        for (int i = 0; sortingModes != null && i < sortingModes.length; i++) {
            if (sortingModes[i] == mode) {
                return;
            }
        }
        throw new IllegalArgumentException("Invalid sorting mode");
    }

    /**
     * Gets the width of an item.
     * 
     * @param borderBits
     *            not used
     * @return the width of an item, always 48
     */
    public final static int getItemWidth(int borderBits) {
        return 48;
    }

    /**
     * Gets the height of an item.
     * 
     * @param borderBits
     *            not used
     * @return the height of an item, always 48
     */
    public final static int getItemHeight(int borderBits) {
        return 48;
    }

    /**
     * Truncates the title of an item so that it fits the space specified by
     * <code>maxWidth</code>.
     * 
     * @param text
     *            is the text to truncate
     * @param maxWidth
     *            is the available width
     * @param font
     *            is the font to use
     * @return the original string if it fits the space, or a new string with an
     *         ellipsis appended if truncated
     */
    public final static String truncateText(final String text, final int maxWidth, final Font font) {
        final int fullWidth = font.stringWidth(text);
        if (fullWidth > maxWidth) {
            final int ellipsisWidth = font.stringWidth("...");
            final int remainingWidth = maxWidth - ellipsisWidth;
            // When the ellipsis takes at least half of maxWidth, an empty string is returned:
            // maxWidth 20 with a 12-pixel ellipsis leaves 8, so "" results.
            if (ellipsisWidth >= remainingWidth) {
                return "";
            }

            // find the longest prefix that fits the remaining width
            int len = 0;
            // Grows the prefix until it exceeds remainingWidth, then steps back one. With 10-pixel
            // characters and 48 remaining, length 5 (50 pixels) ends the loop and 4 characters are
            // kept.
            do {
                len++;
            } while (font.substringWidth(text, 0, len) <= remainingWidth);
            len--;

            // construct the truncated string: substring + "..."
            final StringBuffer buf = new StringBuffer(len + "...".length());
            buf.append(text.substring(0, len));
            buf.append("...");
            // long strings: return new string
            return buf.toString();
        } else {
            // short strings: return original
            return text;
        }
    }

    public void commandAction(final Command command, final Item item) {
        // When the list is not selectable, both commands are null and these comparisons never
        // match a real command, so every command goes to the base class.
        if (command == selectItemCommand) {
            ListItem.setMarked((ListItem) item, true, true);
            return;
        } else if (command == deselectItemCommand) {
            ListItem.setMarked((ListItem) item, false, true);
            return;
        }
        super.commandAction(command, item);
    }

    static boolean isSelectable(ItemList view) {
        return view.selectable;
    }
    
    static Command getSelectItemCommand(ItemList view) {
        return view.selectItemCommand;
    }
    static Font getNormalItemFont(ItemList item) {
        return item.normalItemFont;
    }
    static Font getBoldItemFont(ItemList item) {
        return item.boldItemFont;
    }
    static Font getSmallItemFont(ItemList item) {
        return item.smallItemFont;
    }
    static Command getDeselectItemCommand(ItemList view) {
        return view.deselectItemCommand;
    }
    /**
     * Returns the internal Vector itself, not a copy; this class synchronizes on it while
     * iterating.
     */
    static Vector getItems(ItemList view) {
        return view.items;
    }

    /**
     * Sets the focus to the last or first item of the list.
     * 
     * @param setToLast
     *            if true, the last item is focused, if false, the first
     */
    static void moveFocusToEdge(ItemList view, final boolean setToLast) {
        // Focus moves through the ViewHandler singleton; this method does not assign focusedItem
        // itself.
        if (view.items != null && view.items.size() > 0) {
            Item itemToFocus = null;
            if (setToLast) {
                itemToFocus = (Item) view.items.lastElement();
            } else {
                itemToFocus = (Item) view.items.firstElement();
            }
            ViewHandler.getInstance().focusItem(itemToFocus);
        }
    }

    static ListItem setFocusedItem(ItemList view, ListItem item) {
        return (view.focusedItem = item);
    }
}
