package unnamed;

import java.util.Vector;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form for editing an {@link UploadEntry}: the picked files, the name, body
 * and tags fields, and a block of per-file fields for the selected file.
 *
 * <p>Edits go to {@link #draft}, a copy of {@link #original}; the original is
 * only updated by {@link #commit()}. Which fields appear is decided by the
 * configuration's entry options (a mode of 4 hides a field).
 */
public final class EntryForm extends CommandForm implements ImageListener {
    private TextField nameField;
    private TextField bodyField;
    private TextField noteField;
    private TextField tagsField;
    private ChoiceGroup privacyGroup;
    private StringItem hintItem;

    private UploadEntry original;
    private UploadEntry draft;

    private final int baseItemCount;
    private final boolean im;

    private ThumbnailItem[] items;
    private ImagePickerItem itemList;
    private int[] maskPixels;

    private int maskWidth;
    private int maskHeight;

    private Command saveCommand;
    private ThumbnailLoader worker;

    public EntryForm(final UploadEntry result) {
        super(TextResources.getString(108));
        final ProviderInfo providerInfo = ConfigurationManager.getInstance().getConfiguration();

        this.im = true;
        final FieldLimits options = providerInfo.getEntryOptions();
        this.saveCommand = new IdCommand((short) 35, (short) 96, Command.OK, 1);

        // Slot 0 is a placeholder for the picker's first row, which is not a file, so draft file k
        // sits in slot k + 1.
        this.items = new ThumbnailItem[1];
        this.items[0] = null;
        // The loader starts its own thread; onUpdate stops it and drops its queue.
        this.worker = new ThumbnailLoader(CustomList.getRowHeight(2),
                CustomList.getRowWidth(2));

        this.itemList = new ImagePickerItem(this);
        this.append(this.itemList);

        if (options.getTitleMode() != 4) {
            this.nameField = new TextField(TextResources.getString(100), null, defaultIfZero(options.getTitleMaxLength()), TextField.ANY);
            this.append(this.nameField);
        }

        this.addCommand(this.saveCommand);

        if (options.getBodyMode() != 4) {
            this.bodyField = new TextField(TextResources.getString(41), null, defaultIfZero(options.getBodyMaxLength()), TextField.ANY);
            this.append(this.bodyField);
        }

        this.addCommand(this.saveCommand);

        if (options.getTagsMode() != 4) {
            // This limit of 1000 matches the length cap used when setTags joins the tags.
            this.tagsField = new TextField(TextResources.getString(98), "", 1000, TextField.ANY);
            this.tagsField.addCommand(new IdCommand((short) 32, (short) 34, Command.OK, 1));
            this.tagsField.setItemCommandListener(this);
            if (this.im) {
                this.append(this.tagsField);
            }
        }

        this.addCommand(this.saveCommand);

        this.hintItem = new StringItem(null, Strings.getString(96), StringItem.BUTTON);
        this.hintItem.setLayout(StringItem.LAYOUT_CENTER);
        this.hintItem.setItemCommandListener(this);
        this.hintItem.addCommand(new IdCommand((short) 35, (short) 18, Command.OK, 1));
        this.append(this.hintItem);

        // Everything appended so far (picker, title, body, tags field, hint)
        // is the fixed part of the form; everything appended after this index
        // belongs to the selected file's block and gets torn down and rebuilt
        // by showEntry(...).
        this.baseItemCount = this.size();

        if (options.getCaptionMode() != 4) {
            this.noteField = new TextField(TextResources.getString(33), null, defaultIfZero(options.getCaptionMaxLength()), TextField.ANY);
        }

        // No entry given: start a new one named after the current time.
        UploadEntry entry = result;
        if (result == null) {
            entry = new UploadEntry();
            entry.setName(DataFile.formatDate(System.currentTimeMillis()));
        }

        this.original = entry;
        // Working copy; the original is only updated by commit().
        this.draft = new UploadEntry(entry);

        this.loadFields();
        this.addCommand(new IdCommand((short) 33, (short) 24, Command.SCREEN, 11));
        this.addCommand(new IdCommand((short) 26, (short) 9, Command.SCREEN, 12));
        this.addCommand(new IdCommand((short) 48, (short) 2, Command.BACK, 1));
    }

    /**
     * Removes the picker's selected row and its draft file together. Row n shows draft file n - 1.
     * Example: with items {placeholder, a, b} and row 2 selected, file 1 (b) is removed and items
     * becomes {placeholder, a}.
     */
    public final void deleteSelected() {
        final int n = this.itemList.getSelectedIndex();
        final int len = this.items.length;
        final ThumbnailItem item = this.items[n];
        this.draft.removeFile(n - 1);
        // Drops the removed item's thumbnail request so it is not loaded later.
        this.worker.removeRequest(item);
        final ThumbnailItem[] array = new ThumbnailItem[len - 1];
        if (n > 0) {
            System.arraycopy(this.items, 0, array, 0, n);
        }
        if (n < this.items.length - 1) {
            System.arraycopy(this.items, n + 1, array, n, this.items.length - n - 1);
        }
        this.items = array;
        this.itemList.reset();
    }

    public final FileItem getSelectedItem() {
        return this.itemList.getSelectedImage();
    }

    /**
     * Appends thumbnails for the given files, skipping any whose path is already shown. Duplicates
     * are set to null in the caller's array. When addToDraft is set the new files are also added
     * to the draft. loadFields passes false because those files already come from the draft.
     */
    public final void addItems(final FileItem[] files, final boolean addToDraft) {
        int newCount = 0;
        for (int i = 0; i < files.length; ++i) {
            boolean shown = false;
            // Starts at 1 because slot 0 holds no file.
            for (int j = 1; j < this.items.length; ++j) {
                FileItem file;
                if ((file = this.items[j].getFile()) != null && file
                        .getPath().equals(files[i].getPath())) {
                    shown = true;
                }
            }
            if (!shown) {
                ++newCount;
            } else {
                files[i] = null;
            }
        }
        final int length = this.items.length;
        // Example: with 3 slots (placeholder and two files) and 4 files passed, one already shown,
        // newCount is 3 and the new array has 6 slots.
        final ThumbnailItem[] array = new ThumbnailItem[length + newCount];
        System.arraycopy(this.items, 0, array, 0, length);
        int slot = length;
        for (int k = 0; k < files.length; ++k) {
            if (files[k] != null) {
                array[slot++] = this.worker
                        .createRequest(files[k], null, this, 1);
                if (addToDraft) {
                    final ContactProfile contactProfile = new ContactProfile(files[k]);
                    this.draft.addFile(contactProfile);
                }
            }
        }
        this.items = array;
        this.itemList.reset();
    }

    @Override
    public final void onImage(final Image image) {
        this.itemList.refresh();
    }

    @Override
    public final void onUpdate() {
        // Stops thumbnail loading and drops the pending requests.
        this.worker.stop();
        this.worker.clearQueue();
    }

    private void loadFields() {
        if (this.nameField != null) {
            this.nameField.setString(this.draft.getName() == null ? "" : this.draft.getName());
        }
        if (this.bodyField != null) {
            this.bodyField.setString(this.draft.getPath() == null ? "" : this.draft.getPath());
        }
        if (this.im && this.tagsField != null) {
            // The field is cleared first because setTags merges into whatever text it already
            // holds.
            this.tagsField.setString("");
            this.setTags(this.draft.getUrls());
        }
        if (this.itemList != null) {
            final Vector files = this.draft.getFiles();
            if (files != null) {
                final FileItem[] array = new FileItem[files.size()];
                for (int i = 0; i < files.size(); ++i) {
                    array[i] = ((ContactProfile) files.elementAt(i)).getFile();
                }
                // Pending thumbnail requests are dropped before the draft's files are queued.
                this.worker.clearQueue();
                this.addItems(array, false);
            }
        }
        // A null entry removes any per-file block. Index -1 saves nothing because no file is being
        // left.
        this.showEntry(null, -1);
    }

    /**
     * Writes the visible per-file fields into draft file n. This is a file index, not a picker
     * row.
     */
    private void saveFieldsTo(final int n) {
        final ContactProfile contactProfile = this.draft.getFile(n);
        if (!this.im && this.tagsField != null) {
            contactProfile.setGroups(this.getTags());
        }
        if (this.noteField != null) {
            contactProfile.setName(textOf(this.noteField));
        }
        if (this.privacyGroup != null) {
            // The selected choice index is stored as the privacy value.
            contactProfile.setPrivacy((byte) this.privacyGroup.getSelectedIndex());
        }
    }

    // Returns the field's text, or null when it is empty.
    private static String textOf(final TextField textField) {
        final String string = textField.getString();
        if (string.length() == 0) {
            return null;
        }
        return string;
    }

    /**
     * Saves the fields into file n, then shows the per-file block for profile. A null profile only
     * removes the block. An n outside the draft's file range saves nothing.
     */
    private void showEntry(ContactProfile profile, final int n) {
        // Save the fields of the block being left before it is torn down and
        // rebuilt for the newly selected file below.
        if (n >= 0 && n < this.draft.getFilesTotal()) {
            this.saveFieldsTo(n);
        }
        if (profile == null) {
            // Each delete shifts the later items down, so deleting at baseItemCount repeatedly
            // removes the whole block.
            for (int size = this.size(); size > this.baseItemCount; --size) {
                this.delete(this.baseItemCount);
            }
            return;
        }
        // The block's items are appended only when absent, so switching files reuses them and only
        // refills their values.
        if (this.size() <= this.baseItemCount) {
            if (this.tagsField != null && !this.im) {
                this.append(this.tagsField);
            }
            if (this.noteField != null) {
                this.append(this.noteField);
            }
            if (this.privacyGroup != null) {
                this.append(this.privacyGroup);
            }
        }
        if (!this.im && this.tagsField != null) {
            this.tagsField.setString("");
            this.setTags(profile.getGroups());
        }
        if (this.noteField != null) {
            this.noteField.setString(profile.getProfileName() == null ? "" : profile.getProfileName());
        }
        if (this.privacyGroup != null) {
            this.privacyGroup.setSelectedIndex(profile.getPrivacy(), true);
        }
    }

    public final String[] getTags() {
        String[] tags;
        // An empty tag list is returned as null.
        if ((tags = TagList.parseTags(this.tagsField.getString(), 0, 0)) != null && tags.length == 0) {
            tags = null;
        }
        return tags;
    }

    /**
     * Adds the given tags to those already in the field, skipping any already present regardless
     * of case. Those duplicates are set to null in array. Example: if the field parses to {a, b}
     * and array is {B, c}, n is 1 and the field ends with a, b and c. A null array leaves the
     * field unchanged.
     */
    public final void setTags(final String[] array) {
        if (array == null) {
            return;
        }
        final String[] textTags = TagList.parseTags(this.tagsField.getString(), 0, 0);
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            final String s = array[i];
            for (int j = 0; j < textTags.length; ++j) {
                if (textTags[j].equalsIgnoreCase(s)) {
                    array[i] = null;
                    ++n;
                    break;
                }
            }
        }
        // Size is the current tags plus the new ones, minus the n duplicates.
        final String[] merged = new String[textTags.length + array.length - n];
        System.arraycopy(textTags, 0, merged, 0, textTags.length);
        int length = textTags.length;
        for (int k = 0; k < array.length; ++k) {
            if (array[k] != null) {
                merged[length++] = array[k];
            }
        }
        this.tagsField.setString(TagList.joinTags(merged, 1000));
    }

    /**
     * Writes the form's fields into the draft, updates the draft's timestamp,
     * copies the draft into the original entry and returns the original.
     */
    public final UploadEntry commit() {
        // Fields are flushed first so the copy includes edits that are still only on screen.
        this.flushFields();
        this.draft.updateTimestamp();
        this.original.copyFrom(this.draft);
        return this.original;
    }

    /**
     * Writes every field of this form (and, if a per-file block is currently
     * visible, its fields) into the draft.
     */
    private void flushFields() {
        if (this.nameField != null) {
            this.draft.setName(textOf(this.nameField));
        }
        if (this.bodyField != null) {
            this.draft.setPath(textOf(this.bodyField));
        }
        if (this.im && this.tagsField != null) {
            String[] tags;
            if ((tags = TagList.parseTags(this.tagsField.getString(), 0, 0)) != null && tags.length == 0) {
                tags = null;
            }
            this.draft.setUrls(tags);
        }
        // Row 0 of the picker is not a file, so row n maps to file n - 1.
        if (this.size() > this.baseItemCount && this.itemList.getSelectedIndex() > 0) {
            this.saveFieldsTo(this.itemList.getSelectedIndex() - 1);
        }
    }

    /**
     * Flushes the fields into the draft and returns whether the draft is empty.
     */
    public final boolean save(final boolean b) {
        this.flushFields();
        return this.draft.isEmpty();
    }

    /**
     * With b set, the fields are flushed first. Otherwise only what is already in the draft is
     * compared with the original.
     */
    public final boolean hasChanges(final boolean b) {
        if (b) {
            this.flushFields();
        }
        return !this.draft.sameAs(this.original);
    }

    /**
     * TextField needs a positive maximum size, so a 0 from the options becomes 1000.
     */
    private static final int defaultIfZero(final int n) {
        if (n == 0) {
            return 1000;
        }
        return n;
    }

    // Static accessors to this form's state.

    static ThumbnailLoader workerOf(final EntryForm form) {
        return form.worker;
    }

    static ThumbnailItem[] itemsOf(final EntryForm form) {
        return form.items;
    }

    static void showEntryOn(final EntryForm form, final ContactProfile entry, final int n) {
        form.showEntry(entry, n);
    }

    static UploadEntry draftOf(final EntryForm form) {
        return form.draft;
    }

    static Command saveCommandOf(final EntryForm form) {
        return form.saveCommand;
    }

    static int[] maskPixelsOf(final EntryForm form) {
        return form.maskPixels;
    }

    /**
     * Setters return the value they store.
     */
    static int[] setMaskPixels(final EntryForm form, final int[] maskPixels) {
        form.maskPixels = maskPixels;
        return maskPixels;
    }

    static int setMaskWidth(final EntryForm form, final int maskWidth) {
        form.maskWidth = maskWidth;
        return maskWidth;
    }

    static int setMaskHeight(final EntryForm form, final int maskHeight) {
        form.maskHeight = maskHeight;
        return maskHeight;
    }

    static int maskWidthOf(final EntryForm form) {
        return form.maskWidth;
    }

    static int maskHeightOf(final EntryForm form) {
        return form.maskHeight;
    }
}
