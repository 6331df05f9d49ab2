/*
 * Tracks one thumbnail grid entry: its file, an optional resource path, the scaled image, the load
 * state, and a flags word holding load priority and selection. Each cell adds itself to its
 * ThumbnailLoader's queue on construction. The static helpers createThumbnailImage and
 * loadThumbnail then scale and load the image at the loader's width and height. Selecting a cell
 * reloads its thumbnail or queues it again, while deselecting drops the image and notifies the
 * listener with null. Once a load has failed, the cell never tries again.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sa.upload.ImageScaler;

/**
 * Holds the thumbnail of a file or folder shown in a thumbnail grid.
 */
public final class GridCell {

    // reference to the loader that serves image load requests
    private final ThumbnailLoader owner;

    // reference to the associated file, or null
    private Attachment file;

    // the thumbnail image, or null until the image has been read
    private Image thumbnail;

    // a listener interface used to notify if the image has been loaded
    private ImageListener listener;

    // the path to a local resource, if used
    private String localPath;

    // set to true when an image loading operation has done, regardless of whether it succeeded or not
    private boolean loaded;

    // set to true when an image loading operation has failed
    private boolean loadFailed;

    // a bitmask holding the priority in the lowest four bits and the flags below
    private int flags;

    // the thumbnail is selected
    private static final int FLAG_SELECTED            = 1 << 5;

    /**
     * Creates a new instance for displaying an file or folder in the file chooser.
     * 
     * @param loader
     *            the reference to the owner
     * @param file
     *            is the file presented by this control item
     * @param localPath
     *            is the local path to a thumbnail image resource, or null
     * @param listener
     *            is the listener for image load completion events
     * @param priority
     *            is the load priority, from 1 to 15
     * @throws IllegalArgumentException
     *             if the priority is out of range
     */
    public GridCell(final ThumbnailLoader loader, final Attachment file, final String localPath, final ImageListener listener, final int priority) {
        this.owner = loader;
        this.file = file;
        this.listener = listener;
        this.localPath = localPath;
        if (priority < 1 || priority > 15) {
            throw new IllegalArgumentException();
        }
        // & binds tighter than |, so the low four bits are cleared and replaced by priority.
        // Priority 7 gives flags 7, and FLAG_SELECTED at bit 5 (value 32) lies outside the range 1
        // to 15.
        this.flags = this.flags & ~0xf | priority;
        // The cell registers itself from inside its own constructor, so every constructed cell is
        // queued for loading.
        ThumbnailLoader.enqueue(owner, this);
    }

    /**
     * Sets the cell selection state.
     * 
     * @param selected
     *            true for selected
     */
    public final void setSelected(boolean selected) {
        if (selected) {
            flags |= FLAG_SELECTED;
        } else {
            flags &= ~FLAG_SELECTED;
        }

        // load or enqueue the thumbnail if needed
        if (selected) {           
            // Nothing happens when an image is already held or an earlier attempt failed.
            if (!loadFailed && thumbnail == null) {
                // A cell loaded before whose scaled copy still exists is reloaded at once on the
                // calling thread. Otherwise the work goes back to the loader's queue.
                if (loaded && file != null && ImageScaler.hasScaledFile(file.getUrl())) {
                    loadAndSetThumbnailImage();
                } else {
                    ThumbnailLoader.enqueue(owner, this);
                }
            }
        } else {
            // release the thumbnail and notify the listener
            thumbnail = null;
            // Deselection always notifies the listener, so it must be non-null here, unlike in
            // loadAndSetThumbnailImage, which checks for null.
            listener.onImageLoaded(null);
        }
    }

    /**
     * Gets the file for this chooser item as used in loading the thumbnail image.
     * 
     * @return the associated file, or null if not available
     */
    public final Attachment getFile() {
        return file;
    }

    public final Image getThumbnail() {
        return thumbnail;
    }

    public final void setThumbnail(final Image thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Loads the thumbnail image and sets it as the current thumbnail, notifying
     * the listener. Nothing is tried again once loading has failed.
     */
    private void loadAndSetThumbnailImage() {
        Image image = null;
        if (file == null) {
            return;
        }
        if (loadFailed) {
            Log.logInfo("[ThumbnailItem.loadAndSetThumbnailImage] Failed to load once - not trying again,"  //$NON-NLS-1$
                    + " filename=" + file.getName()); //$NON-NLS-1$
            return;
        }
        try {
            if (localPath != null) {
                image = ImageScaler.scaleResourceImage(localPath, ThumbnailLoader.widthOf(owner), ThumbnailLoader.heightOf(owner), true);
            } else if (!file.isDirectory()) {
                image = ImageScaler.loadScaledImage(file.getUrl(), ThumbnailLoader.widthOf(owner), ThumbnailLoader.heightOf(owner), true);
            }
        } catch (Exception e) {
            Log.logInfo("[ThumbnailItem.loadAndSetThumbnailImage] error: " + e); //$NON-NLS-1$
            image = null;
        }
        // loaded is set even on failure; setSelected combines it with hasScaledFile to decide on a
        // direct reload.
        loaded = true;
        loadFailed = (image == null);
        if (!loadFailed) {
            thumbnail = image;
            if (listener != null) {
                // The listener hears only of successes; a failed load sends no callback.
                listener.onImageLoaded(image);
            }
        }
    }

    /**
     * Gets the flags of the given item as a bitmask.
     * 
     * @return a bitmask with the flags, or 0
     */
    static int getFlags(final GridCell item) {
        return item.flags;
    }

    /**
     * Loads or reloads this item's thumbnail.
     * 
     * @param item
     *            is the item for which the thumbnail image should be loaded
     */
    static void loadThumbnail(final GridCell item) {
        item.loadAndSetThumbnailImage();
    }

    /**
     * Creates this item's thumbnail image, unless loading has failed before, a
     * thumbnail is already set or there is no file. The item is marked as failed
     * if no image could be created.
     * 
     * @param item
     *            is the item for which the thumbnail image should be created
     */
    static void createThumbnailImage(final GridCell item) {
        // Unlike loadAndSetThumbnailImage, this only produces the scaled image through scaleImage
        // and records failure. It never sets thumbnail or loaded, so loadThumbnail is still needed
        // to show the image.
        if (item.loadFailed || item.thumbnail != null || item.file == null) {
            return;
        }
        try {
            Object scaled = null;
            if (item.localPath != null) {
                scaled = ImageScaler.scaleResourceImage(item.localPath, ThumbnailLoader.widthOf(item.owner), ThumbnailLoader.heightOf(item.owner), true);
            } else if (!item.file.isDirectory()) {
                scaled = ImageScaler.scaleImage(item.file.getUrl(), ThumbnailLoader.widthOf(item.owner), ThumbnailLoader.heightOf(item.owner), true);
            }
            item.loadFailed = (scaled == null);
        } catch (Exception e) {
            Log.logInfo("[ThumbnailItem.createThumbnailImage] error: " + e); //$NON-NLS-1$
            item.loadFailed = true;
        }
    }

    /**
     * Checks whether this thumbnail item is in a &quot;selected&quot; state.
     * 
     * @return true if selected
     */
    static boolean isSelected(GridCell item) {
        // The masked value is either 0 or 32 and never negative, so the > 0 test matches exactly
        // the selected state.
        return (item.flags & FLAG_SELECTED) > 0;
    }

    /**
     * Checks whether thumbnail loading has failed.
     * 
     * @param item the cell containing the thumbnail
     * @return true if loading has failed, false if not
     */
    static boolean hasFailed(GridCell item) {
        return item.loadFailed;
    }
}
