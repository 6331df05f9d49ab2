package unnamed;

import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sa.upload.TextFormat;
import com.nokia.mid.appl.sa.upload.Texts;

/**
 * This class represents a single entry in a file list, showing the name,
 * size and date of a <code>ListItemSource</code> together with a thumbnail
 * of its media item.
 */
public final class ContactItem
        extends DetailItem
        implements CommandHandler {

    /**
     * The entry shown by this item
     */
    private final ListItemSource entry;
    /**
     * The thumb that provides the <code>Image</code> of this entry.
     */
    private final RecordItem thumbnail;
    /**
     * The image shown when no thumbnail image is given
     */
    private Image image;
    /**
     * The sort and thumbnail priority of this item; items with a higher
     * value are sorted first
     */
    private byte priority;
    private final FileListBase owner;

    /**
     * Creates a new ContactItem and requests its thumbnail from the cache
     * of the owning list.
     *
     * @param parent the list that owns this item
     * @param source the entry to show
     * @param label passed on with the thumbnail request
     */
    private ContactItem(FileListBase parent,
                        ListItemSource source, String label) {
        // Folder status is decided by the media item. An entry without media is not treated as a
        // folder.
        super(parent,
              source.getMedia() != null && source.getMedia().isFolder());
        owner = parent;
        entry = source;

        // Folders get priority 1, so they are sorted before files.
        priority = (entry.getMedia() != null && entry.getMedia().isFolder()) ? (byte) 1 : 0;

        // The thumbnail is requested with priority + 1, so folders ask at 2 and files at 1.
        thumbnail = FileListBase.getCache(parent).createItem(entry.getMedia(),
                label, this, priority + 1);
    }

    /**
     * Sets the priority of this item.
     *
     * @param pri the priority
     */
    public final void setPriority(byte pri) {
        priority = pri;
    }

    public final void setThumbnail(Image image) {
        updateImage(image);
    }

    /**
     * Returns media object held by the <code>ListItemSource</code>
     *
     * @return the MediaItem, or <code>null</code> if the
     *          ListItemSource doesn't contain one
     * @see ListItemSource
     * @see #getEntry
     */
    public final MediaItem getMedia() {
        return entry.getMedia();
    }

    /**
     * Returns the <code>ListItemSource</code> entry shown by this item.
     *
     * @return the entry
     * @see ListItemSource
     */
    public final ListItemSource getEntry() {
        return entry;
    }

    public final int compareBy(DetailItem value, short fieldId,
            boolean invertOrder) {
        ContactItem now = this,
                then = (ContactItem) value;
        ListItemSource nowEntry = now.entry,
                thenEntry = then.entry;
        MediaItem
                nowMedia = now.entry.getMedia(),
                thenMedia = ((ContactItem) value).entry.getMedia();
        long first = -1,
                second = -1;
        String str1 = null,
                str2 = null;
        RecordStore
                rs1 = null,
                rs2 = null;
        // Priority decides the order only when both items have media, and it ignores invertOrder,
        // so higher priority always comes first.
        if (nowMedia != null
                && thenMedia != null
                && // must be both
                now.priority
                > then.priority) { // highest has first positioning
            return -1;
        } else if (nowMedia != null
                && thenMedia != null
                && now.priority
                < then.priority) { // same as above
            return 1;
        }
        switch (fieldId) {
            case 1:
                str1 = nowEntry.getName();
                str2 = thenEntry.getName();
                break;
            case 2:
                first = nowEntry.getSize();
                second = thenEntry.getSize();
                break;
            case 3:
                // Items without media compare as equal by type.
                if (nowMedia == null
                        || thenMedia == null) {
                    str1 = "";
                    str2 = "";
                } else {
                    str1 = nowMedia.getType();
                    str2 = thenMedia.getType();
                }
                break;
            case 4:
                first = nowEntry.getDate();
                second = thenEntry.getDate();
                break;
            case 5:
                // This comparison only applies when both entries are RecordStores. Otherwise both
                // values stay at -1 and the items compare as equal.
                if (nowEntry instanceof RecordStore
                        && thenEntry instanceof RecordStore) {
                    rs1 = (RecordStore) nowEntry;
                    rs2 = (RecordStore) thenEntry;
                }
                break;
            default:
                return 0;
        }
        int order = 0;
        if (str1 != null && str2 != null) {
            order = str1.compareTo(str2);
        } else if (rs1 != null && rs2 != null) {
            int type1 = rs1.getState(),
                    type2 = rs2.getState();
            if (type1 == type2) { // same type
                // Within the same state, higher progress sorts first.
                order = rs2.getProgress()
                        - rs1.getProgress();
            } else {
                order = type1 - type2;
            }
        } else {
            // Values are compared rather than subtracted, which avoids long-to-int overflow.
            if (first == second) {
                order = 0;
            } else if (first < second) {
                order = -1;
            } else {
                order = 1;
            }
        }
        return invertOrder ? -order : order;
    }

    public final String[] getDetails() {
        MediaItem item;
        if ((item = getMedia()) == null || !item.hasDetails()) {
            // no details available
            return null;
        } else {
            if (item.isFolder()) {
                // The details alternate between labels and values after the leading name. Folders
                // omit the type pair.
                return new String[]
                            {item.getName(),
                            Texts.get(
                            43),
                            item.getName(),
                            Texts.get(
                            44),
                            item.getDescription(),
                            Texts.get(
                            42),
                            TextFormat.formatLongSize(item
                            .getSize())};
            } else {
                return new String[]
                            {item.getName(),
                            Texts.get(
                            43),
                            item.getName(),
                            Texts.get(
                            44),
                            item.getDescription(),
                            Texts.get(
                            42),
                            TextFormat.formatLongSize(item
                            .getSize()),
                            Texts.get(
                            41),
                            item.getType()};
            }
        }
    }


    public final void updateImage(Image image) {
        // without an image, the tile image is shown instead
        if (image == null) {
            // A null image falls back to the tile image, and the thumbnail's image is cleared.
            super.updateImage(this.image);
            thumbnail.setImage((Image) null);
        } else {
            super.updateImage(image);
            thumbnail.setImage(image);
        }
    }

    /**
     * Sets the image shown when no thumbnail image is given, and shows it.
     * @param image
     */
    public final void setTileImage(Image image) {
        this.image = image;
        super.updateImage(this.image);
    }

    /**
     * Tells the thumbnail that this item has become visible.
     */
    protected final void showNotify() {
        thumbnail.setVisible(true);
    }

    /**
     * Tells the thumbnail that this item is no longer visible.
     */
    protected final void hideNotify() {
        thumbnail.setVisible(false);
    }

    public final void loadFields() {
        String sizeText = null, dateText = null;
        String name = entry.getName();
        long stamp = entry.getDate();
        long size = entry.getSize();
        // Negative date or size values mean that the value is unknown, and the field is left null.
        if (stamp >= 0) {
            dateText = MediaItem.formatDate(stamp);
        }
        if (size >= 0) {
            sizeText = TextFormat.formatSize(size);
        }
        setFields(new String[]{
            name, sizeText, dateText});
    }

    protected final void keyReleased(int keyCode) {
        // game actions are passed on to the owning list
        int game;
        try {
            game = getGameAction(keyCode);
        } catch (IllegalArgumentException iae) {
            // not a game action
            return;
        }
        // Only game actions are forwarded. Other keys are ignored.
        FileListBase.dispatchCommand(this.owner, this, game);
    }

}
