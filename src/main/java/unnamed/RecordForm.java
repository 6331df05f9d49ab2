/*
 * Builds the form that edits one UploadEntry: text fields for the entry, a strip of thumbnails for
 * its files, and per-file fields shown only while a file is selected. Edits go into a separate
 * working UploadEntry (store), built from the given entry. commit copies store back into the
 * entry, and hasChanges compares the two. Thumbnails are loaded by a ThumbnailLoader running on
 * its own thread, which calls back onImageLoaded. Slot 0 of the thumbnail array is a null
 * placeholder, so strip index i maps to file index i - 1 in store.
 */
package unnamed;

import java.util.Vector;

import com.nokia.mid.appl.sa.upload.DateTools;
import com.nokia.mid.appl.sa.upload.Messages;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Each field in the constructor is created only when its mode from the provider's
 * UploadFieldLimits is not 4.
 */
public final class RecordForm extends BaseForm implements ImageListener
{
    private ThumbnailLoader loader;
    private TextField nameField;
    private TextField bodyField;
    private TextField noteField;
    private TextField groupsField;
    private ChoiceGroup privacyGroup;
    private StringItem actionItem;
    private UploadEntry entry;
    private UploadEntry store;
    /**
     * Number of form items appended by the constructor. Items beyond this index are the per-file
     * fields that showRecord adds and removes.
     */
    private final int fixedCount;
    private final boolean showGroups;
    private GridCell[] thumbnails;
    private ImageStrip thumbList;
    private int[] maskPixels;
    private int maskWidth;
    private int maskHeight;
    
    public RecordForm(UploadEntry entry) {
        super(Messages.getString(84));
        final ProviderDescriptor provider = AppPreferences.getInstance().getProvider();
        this.showGroups = true;
        final UploadFieldLimits entryOptions = provider.getEntryOptions();
        // Index 0 stays null as a placeholder. Code that walks real files starts at 1 and
        // subtracts 1 to reach a store file index.
        this.thumbnails = new GridCell[] { null };
        this.loader = new ThumbnailLoader(ItemList.thumbWidth(2), ItemList.thumbHeight(2));
        // The loader thread starts before any tasks exist. Tasks are queued later by addItems
        // through createTask.
        new Thread(this.loader).start();
        this.append(this.thumbList = new ImageStrip(this));
        if (entryOptions.getTitleMode() != 4) {
            this.append(this.nameField = new TextField(Messages.getString(78), null, defaultMaxLength(entryOptions.getTitleMaxLength()), 0));
        }
        if (entryOptions.getBodyMode() != 4) {
            this.append(this.bodyField = new TextField(Messages.getString(22), null, defaultMaxLength(entryOptions.getBodyMaxLength()), 0));
        }
        if (entryOptions.getTagsMode() != 4) {
            (this.groupsField = new TextField(Messages.getString(76), "", 1000, 0)).addCommand(new ActionCommand((short)32, (short)15, 4, 1));
            this.groupsField.setItemCommandListener(this);
            if (this.showGroups) {
                this.append(this.groupsField);
            }
        }
        (this.actionItem = new StringItem(null, Notes.getString(74), 2)).setLayout(3);
        this.actionItem.setItemCommandListener(this);
        this.actionItem.addCommand(new ActionCommand((short)35, (short)102, 4, 1));
        this.append(this.actionItem);
        // Counted before noteField is created, so noteField is never part of the fixed block and
        // is appended only by showRecord.
        this.fixedCount = this.size();
        if (entryOptions.getCaptionMode() != 4) {
            this.noteField = new TextField(Messages.getString(14), null, defaultMaxLength(entryOptions.getCaptionMaxLength()), 0);
        }
        // A missing entry gets a fresh UploadEntry keyed by the current time formatted with
        // DateTools.
        if (entry == null) {
            (entry = new UploadEntry()).setUniqueKey(DateTools.formatDate(System.currentTimeMillis()));
        }
        this.entry = entry;
        this.store = new UploadEntry(entry);
        this.loadFromStore();
        this.addCommand(new ActionCommand((short)35, (short)74, 4, 10));
        this.addCommand(new ActionCommand((short)33, (short)5, 1, 11));
        this.addCommand(new ActionCommand((short)26, (short)93, 1, 12));
        this.addCommand(new ActionCommand((short)48, (short)88, 2, 1));
    }
    
    /**
     * Drops the selected thumbnail from the file list, the loader queue and the array. For length
     * 4 and selection 2, slots 0..1 are copied as-is and slot 3 moves to slot 2, giving length 3.
     * The store file removed is selectedIndex - 1 because slot 0 is the placeholder.
     */
    public final void removeSelected() {
        final int selectedIndex = this.thumbList.getSelectedIndex();
        final int length = this.thumbnails.length;
        final GridCell gridCell = this.thumbnails[selectedIndex];
        this.store.removeFile(selectedIndex - 1);
        this.loader.removeTask(gridCell);
        final GridCell[] thumbnails = new GridCell[length - 1];
        if (selectedIndex > 0) {
            System.arraycopy(this.thumbnails, 0, thumbnails, 0, selectedIndex);
        }
        if (selectedIndex < this.thumbnails.length - 1) {
            System.arraycopy(this.thumbnails, selectedIndex + 1, thumbnails, selectedIndex, this.thumbnails.length - selectedIndex - 1);
        }
        this.thumbnails = thumbnails;
        this.thumbList.reset();
    }
    
    public final Attachment getSelectedAttachment() {
        return this.thumbList.getSelectedContent();
    }
    
    /**
     * Appends attachments whose key is not already in the strip. Duplicates are set to null in the
     * caller's array, so the array is changed in place. With 3 slots (placeholder plus 2 files)
     * and 2 inputs of which 1 repeats a key, the new array has 4 slots. Only when addToEntry is
     * set is each new attachment also wrapped in a UserProfile and added to store.
     */
    public final void addItems(final Attachment[] array, final boolean addToEntry) {
        int newCount = 0;
        for (int i = 0; i < array.length; ++i) {
            boolean duplicate = false;
            // j starts at 1 to skip the null placeholder in slot 0.
            for (int j = 1; j < this.thumbnails.length; ++j) {
                Attachment attachment;
                if ((attachment = this.thumbnails[j].getAttachment()) != null && attachment.getKey().equals(array[i].getKey())) {
                    duplicate = true;
                }
            }
            if (!duplicate) {
                ++newCount;
            }
            else {
                array[i] = null;
            }
        }
        final int length;
        final GridCell[] thumbnails = new GridCell[(length = this.thumbnails.length) + newCount];
        System.arraycopy(this.thumbnails, 0, thumbnails, 0, length);
        int index = length + 0;
        for (int k = 0; k < array.length; ++k) {
            if (array[k] != null) {
                thumbnails[index++] = this.loader.createTask(array[k], null, this, 1);
                if (addToEntry) {
                    final UserProfile userProfile = new UserProfile(array[k]);
                    this.store.addFile(userProfile);
                }
            }
        }
        this.thumbnails = thumbnails;
        this.thumbList.reset();
    }
    
    @Override
    public final void onImageLoaded(final Image image) {
        this.thumbList.refresh();
    }
    
    @Override
    public final void onShow() {
        this.loader.stop();
        this.loader.clearQueue();
    }
    
    /**
     * Copies store into the fields. nameField takes the unique key and bodyField the title. Files
     * already in store are turned back into attachments and added with addToEntry false, so they
     * are not stored twice.
     */
    private final void loadFromStore() {
        if (this.nameField != null) {
            this.nameField.setString(this.store.getUniqueKey());
        }
        if (this.bodyField != null) {
            this.bodyField.setString(this.store.getTitle());
        }
        if (this.showGroups && this.groupsField != null) {
            // Cleared first because addGroups merges into the field's current contents rather than
            // replacing them.
            this.groupsField.setString(null);
            this.addGroups(this.store.getTags());
        }
        final Vector files;
        if (this.thumbList != null && (files = this.store.getFiles()) != null) {
            final Attachment[] array = new Attachment[files.size()];
            for (int i = 0; i < files.size(); ++i) {
                array[i] = ((UserProfile)files.elementAt(i)).getDetails();
            }
            // Pending thumbnail tasks are dropped before the strip is rebuilt from store.
            this.loader.clearQueue();
            this.addItems(array, false);
        }
        // Removes any per-file fields, since no file is selected after loading.
        this.showRecord(null, -1);
    }
    
    /**
     * Writes the per-file fields back into file n of store. The caller must ensure n is in range.
     */
    private void writeRecord(final int n) {
        final UserProfile userProfile = this.store.getFile(n);
        if (!this.showGroups && this.groupsField != null) {
            userProfile.setTags(this.getGroups());
        }
        if (this.noteField != null) {
            userProfile.setRealName(textOrNull(this.noteField));
        }
        if (this.privacyGroup != null) {
            userProfile.setPrivacy((byte)this.privacyGroup.getSelectedIndex());
        }
    }
    
    /**
     * Returns null for an empty field, so an emptied field clears the stored value instead of
     * storing an empty string.
     */
    private static String textOrNull(final TextField textField) {
        String text;
        if ((text = textField.getString()).length() == 0) {
            text = null;
        }
        return text;
    }
    
    /**
     * Switches the per-file fields from file n to userProfile. A valid n is saved first, so edits
     * to the previous file are kept. A null userProfile removes every item past fixedCount.
     * Otherwise the fields are appended only if not already present, then filled from the profile.
     */
    private void showRecord(final UserProfile userProfile, final int n) {
        if (n >= 0 && n < this.store.getFilesTotal()) {
            this.writeRecord(n);
        }
        if (userProfile == null) {
            // Each delete at fixedCount shifts later items down, so deleting at the same index
            // size() - fixedCount times removes them all.
            for (int i = this.size(); i > this.fixedCount; --i) {
                this.delete(this.fixedCount);
            }
            return;
        }
        if (this.size() <= this.fixedCount) {
            if (this.groupsField != null && !this.showGroups) {
                this.append(this.groupsField);
            }
            if (this.noteField != null) {
                this.append(this.noteField);
            }
            if (this.privacyGroup != null) {
                this.append(this.privacyGroup);
            }
        }
        if (!this.showGroups && this.groupsField != null) {
            this.groupsField.setString(null);
            this.addGroups(userProfile.getTags());
        }
        if (this.noteField != null) {
            this.noteField.setString(userProfile.getRealName());
        }
        if (this.privacyGroup != null) {
            this.privacyGroup.setSelectedIndex(userProfile.getPrivacy(), true);
        }
    }
    
    /**
     * An empty split result is returned as null, as readFields also does when storing tags.
     */
    public final String[] getGroups() {
        String[] splitQuoted;
        if ((splitQuoted = TagStore.splitQuoted(this.groupsField.getString(), 0, 0)) != null && splitQuoted.length == 0) {
            splitQuoted = null;
        }
        return splitQuoted;
    }
    
    /**
     * Merges tags into the field, skipping any already present in any letter case; matching
     * entries in the given array are set to null. Example: field holds a and b, input is B and c.
     * One duplicate gives 2 + 2 - 1 = 3 slots: a, b, c.
     */
    public final void addGroups(final String[] array) {
        if (array == null) {
            return;
        }
        final String[] splitQuoted = TagStore.splitQuoted(this.groupsField.getString(), 0, 0);
        int duplicates = 0;
        for (int i = 0; i < array.length; ++i) {
            final String s = array[i];
            for (int j = 0; j < splitQuoted.length; ++j) {
                if (splitQuoted[j].equalsIgnoreCase(s)) {
                    array[i] = null;
                    ++duplicates;
                    break;
                }
            }
        }
        final String[] merged = new String[splitQuoted.length + array.length - duplicates];
        System.arraycopy(splitQuoted, 0, merged, 0, splitQuoted.length);
        int length = splitQuoted.length;
        for (int k = 0; k < array.length; ++k) {
            if (array[k] != null) {
                merged[length++] = array[k];
            }
        }
        // Joined with the same 1000-character limit the field was created with.
        this.groupsField.setString(TagStore.joinQuoted(merged, 1000));
    }
    
    /**
     * Returns the original entry object after copying store into it, not store itself.
     */
    public final UploadEntry commit() {
        this.readFields();
        this.store.touch();
        this.entry.copyFrom(this.store);
        return this.entry;
    }
    
    /**
     * Pushes the fields into store. The selected file's fields are saved only when they are on
     * screen (size() > fixedCount) and a real file, not the placeholder, is selected.
     */
    private final void readFields() {
        if (this.nameField != null) {
            this.store.setUniqueKey(textOrNull(this.nameField));
        }
        if (this.bodyField != null) {
            this.store.setTitle(textOrNull(this.bodyField));
        }
        if (this.showGroups && this.groupsField != null) {
            String[] splitQuoted;
            if ((splitQuoted = TagStore.splitQuoted(this.groupsField.getString(), 0, 0)) != null && splitQuoted.length == 0) {
                splitQuoted = null;
            }
            this.store.setTags(splitQuoted);
        }
        if (this.size() > this.fixedCount && ImageStrip.currentIndex(this.thumbList) > 0) {
            this.writeRecord(ImageStrip.currentIndex(this.thumbList) - 1);
        }
    }
    
    public final boolean saveRecord(final boolean b) {
        this.readFields();
        // The result comes from store.isEmpty() after the fields are read in.
        return this.store.isEmpty();
    }
    
    /**
     * With fromUI false, only edits already in store are compared.
     */
    public final boolean hasChanges(final boolean fromUI) {
        if (fromUI) {
            this.readFields();
        }
        return !this.store.isSameAs(this.entry);
    }
    
    private static final int defaultMaxLength(final int n) {
        // A limit of 0 from the provider becomes 1000.
        return (n == 0) ? 1000 : n;
    }
    
    /**
     * The static accessors below let other classes in the package read and set this form's private
     * state.
     */
    static ThumbnailLoader getLoader(final RecordForm form) {
        return form.loader;
    }
    
    static GridCell[] getThumbnails(final RecordForm form) {
        return form.thumbnails;
    }
    
    static void showRecordOf(final RecordForm form, final UserProfile userProfile, final int n) {
        form.showRecord(userProfile, n);
    }
    
    static UploadEntry getStore(final RecordForm form) {
        return form.store;
    }
    
    /**
     * Mask pixels and size are only stored here; this class never reads them itself.
     */
    static int[] getMaskPixels(final RecordForm form) {
        return form.maskPixels;
    }
    
    static int[] setMaskPixels(final RecordForm form, final int[] maskPixels) {
        form.maskPixels = maskPixels;
        return maskPixels;
    }
    
    static int setMaskWidth(final RecordForm form, final int maskWidth) {
        form.maskWidth = maskWidth;
        return maskWidth;
    }
    
    static int setMaskHeight(final RecordForm form, final int maskHeight) {
        form.maskHeight = maskHeight;
        return maskHeight;
    }
    
    static int getMaskWidth(final RecordForm form) {
        return form.maskWidth;
    }
    
    static int getMaskHeight(final RecordForm form) {
        return form.maskHeight;
    }
}
