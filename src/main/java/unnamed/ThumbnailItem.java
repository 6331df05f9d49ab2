/*
 * Holds one file's thumbnail state and loads a scaled image on demand, reporting it to an
 * ImageListener. The constructor stores a validated priority in the low four bits of flags and
 * queues the item with its loader. setLoadable then loads at once, queues the item again, or drops
 * the image. A load tries a custom resource path first; otherwise, for non-directories, it tries
 * an optional scaled image and then the file's own URL. Once a load fails, loadFailed blocks every
 * later attempt.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;

public final class ThumbnailItem {
    private final ThumbnailLoader owner;

    public int pendingLoads;
    public int loadCount;

    private FileItem file;
    private Image thumbnail;
    private ImageListener listener;
    private String customPath;

    // low four bits: priority, 0x20: loadable
    private int flags;
    private boolean loadAttempted;
    private boolean loadFailed;

    public ThumbnailItem(final ThumbnailLoader owner,
                         final FileItem file,
                         final String customPath,
                         final ImageListener listener,
                         int priority) {
        this.owner = owner;
        pendingLoads = 0;
        loadCount = 0;
        this.file = file;
        this.listener = listener;
        this.customPath = customPath;
        // Priority must fit the four-bit field, so values below 1 or above 15 are rejected before
        // the item is queued.
        if (priority < 1 || priority > 15) {
            Log.debug("[ThumbnailItem.setCustomPriority] invalid priority ");
            throw new IllegalArgumentException();
        }
        // Clears the old priority bits before OR-ing in the new value, e.g. priority 5 on zero
        // flags gives 0x05.
        flags = flags & ~0xf | priority;
        ThumbnailLoader.enqueue(this.owner, this);
    }

    public final void setLoadable(final boolean loadable) {
        if (loadable) {
            flags |= 0x20;

            // Nothing to do once an image is held or a load has already failed.
            if (loadFailed || thumbnail != null) {
                return;
            }

            // Loads synchronously instead of queuing when loadCount is positive, or when an
            // earlier attempt ran and a scaled file now exists for the path.
            if (loadCount > 0) {
                loadThumbnail();
                return;
            }

            if (loadAttempted && file != null && ImageScaler.hasScaledFile(file.getPath())) {
                    loadThumbnail();
                    return;
            }

            ThumbnailLoader.enqueue(owner, this);
        } else {
            // Turning loading off drops the image and reports null to the listener.
            flags &= ~0x20;
            thumbnail = null;
            listener.onImage(null);
        }
    }

    public final FileItem getFile() {
        return file;
    }

    public final Image getThumbnail() {
        return thumbnail;
    }

    public final void setThumbnail(final Image image) {
        thumbnail = image;
    }

    private void loadThumbnail() {
        Image img = null;
        if (file == null)
            return;
        if (loadFailed) {
            Log.debug(("[ThumbnailItem.loadAndSetThumbnailImage] Failed to load once - not "
                    + "trying again, filename=") + file.getFileName());
            return;
        }
        try {
            if (customPath != null) {
                img = ImageScaler.loadScaledResource(customPath, ThumbnailLoader.widthOf(owner), ThumbnailLoader.heightOf(owner), true);
            } else if (!file.isDirectory()) {
                if (ThumbnailLoader.isEnabled()) {
                    try {
                        img = XmlParser.loadScaledImage(file.getPath(), ThumbnailLoader.widthOf(owner), ThumbnailLoader.heightOf(owner), this);
                    } catch (Exception ignore) {
                    }
                }
                if (img == null) {
                    // get from the original url
                    img = ImageScaler.loadScaledImage(file.getUrl(), ThumbnailLoader.widthOf(owner), ThumbnailLoader.heightOf(owner), true);
                }
            }
        } catch (Exception e) {
            Log.debug("[ThumbnailItem.loadAndSetThumbnailImage] error: " + e);
            Log.debug("[ThumbnailItem.loadAndSetThumbnailImage] file.getFileConnectionURL()=" + file.getUrl());
            Log.debug("[ThumbnailItem.loadAndSetThumbnailImage] iconWidth=" + ThumbnailLoader.widthOf(owner)
                    + ", iconHeight=" + ThumbnailLoader.heightOf(owner));
            img = null;
        }
        // Every attempt sets loadAttempted, successful or not, and this lets setLoadable reload
        // directly once a scaled file appears.
        loadAttempted = true;
        loadFailed = img == null;
        if (!loadFailed) {
            thumbnail = img;
            if (listener != null) {
                listener.onImage(img);
            }
        }
    }

    /**
     * These package-level helpers let other classes read flags, start a load and check for failure
     * without reaching the private fields.
     */
    static int getFlags(ThumbnailItem item) {
        return item.flags;
    }

    static void triggerLoad(ThumbnailItem item) {
        item.loadThumbnail();
    }

    static boolean hasLoadFailed(ThumbnailItem item) {
        return item.loadFailed;
    }
}
