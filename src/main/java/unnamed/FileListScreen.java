package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * Shared base for file lists in item mode.
 */
public abstract class FileListScreen extends CustomList {

    /** Thumbnail loader for the list items */
    private ThumbnailLoader thumbnailLoader = new ThumbnailLoader(
            getRowHeight(2),
            getRowWidth(2));

    /** Command ID to execute on a state change */
    private short cmdID_Related = 0;

    /** Command ID to execute by itemStateChanged if a ResultItem for a folder is selected */
    private short cmdID_Fallback = 0;

    /**
     * Creates the list; all arguments are passed on to CustomList.
     */
    public FileListScreen(short type, boolean sortable, short[] sortModes,
            boolean setEmptyListCommands) {
        super(type, sortable, sortModes, setEmptyListCommands);
    }

    /**
     * Set the command to run on a state change. Folder items fall back to command 11.
     * 
     * @param selected
     *            Command to run on a state change
     * @param unselected
     *            Not used
     */
    public final void setPendingCommand(short selected, short unselected) {
        // The second argument is ignored, and folder items always fall back to command 11.
        cmdID_Related = selected;
        cmdID_Fallback = 11;
    }

    /**
     * Remove all items and clear the thumbnail queue.
     */
    public final void clearItems() {
        super.clearItems();
        thumbnailLoader.clearQueue();
    }

    /**
     * Stop the thumbnail loader and replace it with a new one.
     */
    public final void resetThumbnailLoader() {
        // The old loader is stopped before it is replaced so it no longer serves this list. The
        // new one is sized from the list type 2 row dimensions, like the initial one.
        thumbnailLoader.stop();
        thumbnailLoader = new ThumbnailLoader(getRowHeight(2),
                getRowWidth(2));
    }

    /**
     * Stop the thumbnail loader and remove all items.
     */
    public void releaseResources() {
        Log.info("[FileList.releaseResources] called");
        // The loader is stopped first, so the clearQueue() inside clearItems() acts on a stopped
        // loader.
        thumbnailLoader.stop();
        clearItems();
    }

    /**
     * Create a result item belonging to this list.
     * 
     * @param entry
     *            Content item
     * @param details
     *            [optional] Details line
     */
    public final ResultItem createItem(FileEntry entry, String details) {
        return new ResultItem(this, entry, details);
    }

    /**
     * Remove the item at a given position and drop its thumbnail request.
     * 
     * @param itemPos
     *            Position of the item
     * @return The removed item
     */
    public final ListItem removeItem(int itemPos) {
        // Every item in this list must be a ResultItem, or the cast throws ClassCastException. The
        // removed item's thumbnail request is dropped so it is not loaded after removal.
        ResultItem item = (ResultItem) super.removeItem(itemPos);
        thumbnailLoader.removeRequest(ResultItem.getViewer(item));
        return item;
    }

    /**
     * Runs a follow-up command: on state 2 the related command, on state 5 the fallback command if
     * the item is a folder.
     */
    static void dispatchCommand(FileListScreen list, Item item, int state) {
        // States other than 2 and 5 leave -1, and nothing is dispatched.
        short cmd = -1;
        switch (state) {
            case 2:
                cmd = list.cmdID_Related;
                break;

            case 5:
                // Items that are not ResultItems, or that have no session, produce no command.
                ResultItem rItem = (item instanceof ResultItem) ? (ResultItem) item : null;
                FileItem fItem = (rItem != null) ? rItem.getFile() : null;
                if (fItem != null && fItem.isDirectory()) {
                    cmd = list.cmdID_Fallback;
                } else {
                    cmd = -1;
                }
        }

        // IDs below 1 are never dispatched, so a command ID still at its initial 0 does nothing.
        if (cmd >= 1) {
            list.commandAction(new IdCommand(cmd, (short) 0, Command.OK, 1), item);
        }
    }

    /**
     * Accessor for the list's thumbnail loader.
     */
    static ThumbnailLoader getThumbnailLoader(FileListScreen list) {
        return list.thumbnailLoader;
    }

} // end public abstract class FileListScreen
