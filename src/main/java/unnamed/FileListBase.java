/*
 * A list screen whose rows are ContactItems, with a Worker built from a queue and cache of size 2
 * that loads row thumbnails. Each getItemAt call enqueues the row's thumbnail. resetCache stops
 * and replaces the worker, and releaseResources stops it and closes the caches. dispatchCommand
 * turns item events into commands: type 2 sends the stored lastCommand, and type 5 sends
 * lastCommandType only when the item's media is an image.
 */
package unnamed;

import javax.microedition.lcdui.Item;

public abstract class FileListBase extends ListScreen {

    /**
     * Replaced by resetCache, so other code should not keep a reference from getCache.
     */
    private Worker fileCache;
    private short lastCommand;
    private short lastCommandType;

    public FileListBase(short title, boolean multiselectionSupported,
                        short commands[], boolean fullScreen)
    {
        super(title, multiselectionSupported, commands, fullScreen);
        fileCache = new Worker(createQueue(2),
                               createCache(2));
        lastCommand = 0;
        lastCommandType = 0;
    }

    public final void setPendingCommand(short pendingCommand, short pendingCommandType)
    {
        lastCommand = pendingCommand;
        // The image command becomes 11 whatever pendingCommandType is passed.
        lastCommandType = 11;
    }

    public final void closeCache()
    {
        super.closeCache();
        fileCache.clear();
    }

    public final void resetCache()
    {
        fileCache.stop();
        fileCache = new Worker(createQueue(2), createCache(2));
    }

    public void releaseResources()
    {
    	Log.info("[FileList.releaseResources] called");
        fileCache.stop();
        closeCache();
    }

    public final ContactItem createItem(ListItemSource listItemSource, String shortText)
    {
        return new ContactItem(this, listItemSource, shortText, null);
    }

    public final DetailItem getItemAt(int index)
    {
        ContactItem contactItem = (ContactItem)super.getItemAt(index);
        // Each access queues the thumbnail again, including rows fetched more than once.
        fileCache.enqueue(ContactItem.getThumbnail(contactItem));
        return contactItem;
    }

    /**
     * Example: type 5 on an image ContactItem after setPendingCommand gives ActionCommand(11, 0,
     * 4, 1) passed to commandAction with the item.
     */
    static void dispatchCommand(FileListBase fileListBase, Item item, int type)
    {
        short commandId;
        switch(type)
        {
        case 5:
        {
            MediaItem mediaItem = null;
            if(item instanceof ContactItem)
            {
                ContactItem contactItem = (ContactItem)item;
                mediaItem = contactItem.getMedia();
            }
            if(mediaItem != null &&
                    mediaItem.isImage())
                commandId = fileListBase.lastCommandType;
            else
                commandId = -1;
            break;
        }


        case 2:
            commandId = fileListBase.lastCommand;
            break;

        default:
            return;
        }
        // Both fields start at 0, so no command fires until setPendingCommand runs.
        if(commandId >= 1)
            fileListBase.commandAction(new ActionCommand(commandId, (short)0, 4, 1)
                                       , item);
    }

    static Worker getCache(FileListBase fileListBase)
    {
        return fileListBase.fileCache;
    }
}
