package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

import javax.microedition.lcdui.Image;

/**
 * One result item in the list.
 */
public final class ResultItem extends ListItem implements ImageListener {

    /** A reference to the screen that created the item. */
    private final FileListScreen owner;
    
    /** A reference to the entry corresponding this item. */
    private final FileEntry entry;

    /** Current icon for this item. */
    private Image backgroundImage;

    /** A thumbnail item which will retrieve this entry's thumbnail. */
    private final ThumbnailItem viewer;
    
    /** 1 for directories, 0 otherwise. */
    private byte priority;
    
    /**
     * Creates a new ResultItem matching the given file item.
     *
     * @param owner FileListScreen
     * @param entry the entry for which to create the item.
     * @param iconPath the resource path of an icon to show instead of a thumbnail, or null
     * @param priority not used; the priority is derived from the entry
     */
    private ResultItem(FileListScreen owner, FileEntry entry, String iconPath, byte priority) {
        // The directory flag for the superclass uses the same test as the priority below; an entry
        // without a file counts as a non-directory.
        super(owner, entry.getFile() != null && entry.getFile().isDirectory());
        this.owner = owner;
        this.entry = entry;
        
        FileItem item = entry.getFile();
        if (item != null && item.isDirectory()) {
            // Priority is only ever 0 or 1 here; the priority argument is ignored.
            this.priority = 1;  // Directories have higher priority.
        } else {
            this.priority = 0;
        }

        // The thumbnail request gets priority 2 for directories and 1 for other entries; this item
        // receives loaded images through onImage.
        viewer = FileListScreen.getThumbnailLoader(owner).
            		createRequest(entry.getFile(), iconPath, this, this.priority + 1);
    }

    /**
     * Changes only the sort order; the thumbnail priority chosen in the constructor stays.
     */
    public final void setPriority(byte priority) {
        this.priority = priority;
    }
    
    public final void onImage(Image image) {
        setIcon(image);
    }

    public final FileItem getFile() {
        return entry.getFile();
    }
    
    public final FileEntry getRecord() {
        return entry;
    }

    /**
     * Method to compare this item to the other item. Returns < 0 if this item is "less" than the other item,
     * 0 if they are equal, and > 0 if they are "more".
     * When both entries have files, the item with the higher priority comes first.
     * 
     * @param other the other item to compare to
     * @param sortMode the sorting mode
     * @param descending <code>true</code> iff descending sorting is used
     * @return <code>this - other</code>.
     */
    public final int compareItems(ListItem other, short sortMode, boolean descending) {
        int result;
        FileEntry entry0, entry1;
        String str0, str1;
        FileItem item0, item1;
        long n0, n1;
        n0 = n1 = -1;
        str0 = str1 = null;
        UploadEntry upload0 = null, upload1 = null;
        
        entry0 = this.entry;
        // Both items must be ResultItems; any other ListItem here causes a ClassCastException.
        entry1 = ((ResultItem) other).entry;

        item0 = entry0.getFile();
        item1 = ((ResultItem) other).entry.getFile();

        // Priority is compared only when both entries have files, before the sort mode and outside
        // the descending flip, so directories come first in either direction.
        if (item0 != null && item1 != null) {
            /* Both entries have files. */
            if (priority > ((ResultItem) other).priority) {
                return -1;
            } else if (priority < ((ResultItem) other).priority) {
                return 1;
            }
        }

        // Modes: 1 name, 2 size, 3 format name, 4 modified, 5 upload state; any other mode makes
        // all items equal.
        switch (sortMode) {
        case 1:
            /* By name. */
            str0 = entry0.getName();
            str1 = entry1.getName();
            break;
        case 2:
            n0 = entry0.getSize();
            n1 = entry1.getSize();
            break;
        case 3:
            /* By format name. */
            if (item0 == null || item1 == null) {
                // Format names need files on both sides; otherwise the items are equal.
                return 0;
            }
            str0 = item0.getFormatName();
            str1 = item1.getFormatName();
            break;
        case 4:
            n0 = entry0.getModified();
            n1 = entry1.getModified();
            break;
        case 5:
            /* By upload state. */
            if (entry0 instanceof UploadEntry && entry1 instanceof UploadEntry) {
                upload0 = (UploadEntry) entry0;
                upload1 = (UploadEntry) entry1;
            } else {
                // Upload state order needs two UploadEntry objects; otherwise the items are equal.
                return 0;
            }
            break;
        default:
            return 0;
        }
        
        // A null name in mode 1 falls through to the numeric branch, where n0 and n1 are still -1,
        // giving 0.
        if (str0 != null && str1 != null) {
            // Names equal ignoring case are ordered case-sensitively so the order stays stable,
            // e.g. "ABC" before "abc"; other names compare in lower case.
            if (str0.equalsIgnoreCase(str1)) {
                result = str0.compareTo(str1);
            } else {
                result = str0.toLowerCase().compareTo(str1.toLowerCase());
            }
        } else if (upload0 != null && upload1 != null) {
            int state0 = upload0.getState();
            int state1 = upload1.getState();
            if (state0 == state1) {
                /* Use IDs to determine the order. */
                result = upload1.getUploadId() - upload0.getUploadId();
            } else if (state0 < state1) {
                result = state0 - state1;
            } else {
                result = state0 - state1;
            }
        } else {
            // Longs are compared explicitly because their difference may not fit in an int.
            if (n0 == n1) {
                result = 0;
            } else if (n0 < n1) {
                result = -1;
            } else {
                result = 1;
            }
        }
        
        // Descending reverses every result except the priority order returned above.
        return (descending) ? -result : result;
    }

    /**
     * Returns the details of the entry, to be used with the file info dialog.
     *
     * @return the details of the entry, or <code>null</code> if details are not available
     */
    public final String[] getSubLines() {
        FileItem item = getFile();
        
        // Null tells the caller that no details can be shown.
        if (item == null || !item.readDetails()) {
            return null;
        }
        
        if (item.isDirectory()) {
            // After the name come label/value pairs for name, size and modified time; files also
            // get a format pair, giving 9 entries instead of 7.
            return new String[] {item.getName(),
                                 TextResources.getString(44),
                                 item.getName(),
                                 TextResources.getString(45),
                                 item.getSizeText(),
                                 TextResources.getString(43),
                                 DataFile.formatDateTime(item.getLastModified())};
        } else {
            return new String[] {item.getName(),
                                 TextResources.getString(44),
                                 item.getName(),
                                 TextResources.getString(45),
                                 item.getSizeText(),
                                 TextResources.getString(43),
                                 DataFile.formatDateTime(item.getLastModified()),
                                 TextResources.getString(42),
                                 item.getFormatName()};
        }
    }

    /**
     * Changes the icon displayed on the item. Use <code>null</code> to reset the icon
     * to the background image.
     *
     * @param icon the new icon, or <code>null</code> to reset
     */
    public final void setIcon(Image icon) {
        if (icon == null) {
            // A null icon falls back to the background image and clears the viewer's thumbnail as
            // well.
            super.setIcon(backgroundImage);
            viewer.setThumbnail(null);
        } else {
            super.setIcon(icon);
            viewer.setThumbnail(icon);
        }
    }

    /**
     * Stored as the fallback for setIcon(null) and shown right away.
     */
    public final void setBackground(Image icon) {
        this.backgroundImage = icon;
        super.setIcon(icon);
    }
    
    /**
     * The item is shown; lets the thumbnail be loaded.
     */
    protected final void showNotify() {
        // Thumbnails are loadable only while the item is shown; hideNotify switches this off
        // again.
        viewer.setLoadable(true);
    }

    /**
     * The item is hidden; stops the thumbnail from being loaded.
     */
    protected final void hideNotify() {
        viewer.setLoadable(false);
    }

    /**
     * Refreshes the three lines of the item from the entry's name,
     * size and modification value.
     */
    public final void refreshLabels() {
        String name;
        String date;
        String size;
        date = size = null;
        
        name = entry.getName();
        long bytes = entry.getSize();
        long modified = entry.getModified();
        // Negative values leave their line null.
        if (bytes >= 0) {
            size = FileItem.formatSize(bytes);
        }
        
        if (modified >= 0) {
            date = DataFile.formatDate(modified);
        }
        // Always three lines; missing values are null entries.
        setLines(new String [] {name , date , size});
    }

    protected final void keyReleased(int keyCode) {
        int cmd;
        try {
            // An invalid key code throws here, and the key release is then ignored.
            cmd = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }
        FileListScreen.dispatchCommand(owner, this, cmd);
    }

    /**
     * Constructs a ResultItem object for the given entry.
     *
     * @param owner FileListScreen, the given parent.
     * @param entry the entry for which to create the item.
     * @param iconPath the resource path of an icon to show instead of a thumbnail, or null.
     */
    ResultItem(FileListScreen owner, FileEntry entry, String iconPath) {
        // Always passes 0, which the private constructor ignores anyway.
        this(owner, entry, iconPath, (byte) 0);
    }

    /** Returns the thumbnail item of the given item. */
    static ThumbnailItem getViewer(ResultItem item) {
        return item.viewer;
    }
    
}
