package unnamed;

import java.util.Vector;

import com.nokia.mid.appl.sa.upload.DateTools;
import com.nokia.mid.appl.sa.upload.Messages;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RecordForm extends BaseForm implements ImageListener
{
    private ThumbnailLoader loader;
    private TextField nameField;
    private TextField emailField;
    private TextField noteField;
    private TextField groupsField;
    private ChoiceGroup choiceGroup;
    private StringItem actionItem;
    private UploadEntry entry;
    private UploadEntry store;
    private final int fixedCount;
    private final boolean showGroups;
    private GridCell[] thumbnails;
    private ImageStrip thumbList;
    private int[] selectedIndices;
    private int pendingIndex;
    private int lastIndex;
    
    public RecordForm(UploadEntry entry) {
        super(Messages.getString(84));
        final ProviderDescriptor instance = AppPreferences.getInstance().getProvider();
        this.showGroups = true;
        final UploadFieldLimits entryOptions = instance.getEntryOptions();
        this.thumbnails = new GridCell[] { null };
        this.loader = new ThumbnailLoader(ItemList.thumbWidth(2), ItemList.thumbHeight(2));
        new Thread(this.loader).start();
        this.append(this.thumbList = new ImageStrip(this));
        if (entryOptions.getTitleMode() != 4) {
            this.append(this.nameField = new TextField(Messages.getString(78), (String)null, defaultMaxLength(entryOptions.getTitleMaxLength()), 0));
        }
        if (entryOptions.getBodyMode() != 4) {
            this.append(this.emailField = new TextField(Messages.getString(22), (String)null, defaultMaxLength(entryOptions.getBodyMaxLength()), 0));
        }
        if (entryOptions.getTagsMode() != 4) {
            (this.groupsField = new TextField(Messages.getString(76), "", 1000, 0)).addCommand(new ActionCommand((short)32, (short)15, 4, 1));
            this.groupsField.setItemCommandListener(this);
            if (this.showGroups) {
                this.append(this.groupsField);
            }
        }
        (this.actionItem = new StringItem((String)null, Notes.getString(74), 2)).setLayout(3);
        this.actionItem.setItemCommandListener(this);
        this.actionItem.addCommand(new ActionCommand((short)35, (short)102, 4, 1));
        this.append(this.actionItem);
        this.fixedCount = this.size();
        if (entryOptions.getCaptionMode() != 4) {
            this.noteField = new TextField(Messages.getString(14), (String)null, defaultMaxLength(entryOptions.getCaptionMaxLength()), 0);
        }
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
    
    public final Attachment getCurrentItem2() {
        return this.thumbList.getSelectedContent();
    }
    
    public final void addItems(final Attachment[] array, final boolean b) {
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            boolean b2 = false;
            for (int j = 1; j < this.thumbnails.length; ++j) {
                Attachment attachment;
                if ((attachment = this.thumbnails[j].getAttachment()) != null && attachment.getKey().equals(array[i].getKey())) {
                    b2 = true;
                }
            }
            if (!b2) {
                ++n;
            }
            else {
                array[i] = null;
            }
        }
        final int length;
        final GridCell[] thumbnails = new GridCell[(length = this.thumbnails.length) + n];
        System.arraycopy(this.thumbnails, 0, thumbnails, 0, length);
        int n2 = length + 0;
        for (int k = 0; k < array.length; ++k) {
            if (array[k] != null) {
                thumbnails[n2++] = this.loader.createTask(array[k], null, this, 1);
                if (b) {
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
    
    private final void loadFromStore() {
        if (this.nameField != null) {
            this.nameField.setString(this.store.getUniqueKey());
        }
        if (this.emailField != null) {
            this.emailField.setString(this.store.getTitle());
        }
        if (this.showGroups && this.groupsField != null) {
            this.groupsField.setString((String)null);
            this.addGroups(this.store.getTags());
        }
        final Vector files;
        if (this.thumbList != null && (files = this.store.getFiles()) != null) {
            final Attachment[] array = new Attachment[files.size()];
            for (int i = 0; i < files.size(); ++i) {
                array[i] = ((UserProfile)files.elementAt(i)).getDetails();
            }
            this.loader.clearQueue();
            this.addItems(array, false);
        }
        this.showRecord(null, -1);
    }
    
    private void writeRecord(final int n) {
        final UserProfile userProfile = this.store.getFile(n);
        if (!this.showGroups && this.groupsField != null) {
            userProfile.setTags(this.getGroups());
        }
        if (this.noteField != null) {
            userProfile.setRealName(textOrNull(this.noteField));
        }
        if (this.choiceGroup != null) {
            userProfile.setPrivacy((byte)this.choiceGroup.getSelectedIndex());
        }
    }
    
    private static String textOrNull(final TextField textField) {
        String text;
        if ((text = textField.getString()).length() == 0) {
            text = null;
        }
        return text;
    }
    
    private void showRecord(final UserProfile userProfile, final int n) {
        if (n >= 0 && n < this.store.getFilesTotal()) {
            this.writeRecord(n);
        }
        if (userProfile == null) {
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
            if (this.choiceGroup != null) {
                this.append(this.choiceGroup);
            }
        }
        if (!this.showGroups && this.groupsField != null) {
            this.groupsField.setString((String)null);
            this.addGroups(userProfile.getTags());
        }
        if (this.noteField != null) {
            this.noteField.setString(userProfile.getRealName());
        }
        if (this.choiceGroup != null) {
            this.choiceGroup.setSelectedIndex(userProfile.getPrivacy(), true);
        }
    }
    
    public final String[] getGroups() {
        String string;
        String[] splitQuoted;
        if ((splitQuoted = TagStore.splitQuoted(string = this.groupsField.getString(), 0, 0)) != null && splitQuoted.length == 0) {
            splitQuoted = null;
        }
        return splitQuoted;
    }
    
    public final void addGroups(final String[] array) {
        if (array == null) {
            return;
        }
        String string;
        final String[] splitQuoted = TagStore.splitQuoted(string = this.groupsField.getString(), 0, 0);
        final String[] array2 = array;
        int n = 0;
        for (int i = 0; i < array2.length; ++i) {
            final String s = array2[i];
            for (int j = 0; j < splitQuoted.length; ++j) {
                if (splitQuoted[j].equalsIgnoreCase(s)) {
                    array2[i] = null;
                    ++n;
                    break;
                }
            }
        }
        final String[] array3 = new String[splitQuoted.length + array2.length - n];
        System.arraycopy(splitQuoted, 0, array3, 0, splitQuoted.length);
        int length = splitQuoted.length;
        for (int k = 0; k < array2.length; ++k) {
            if (array2[k] != null) {
                array3[length++] = array2[k];
            }
        }
        this.groupsField.setString(TagStore.joinQuoted(array3, 1000));
    }
    
    public final UploadEntry commit() {
        this.readFields();
        this.store.touch();
        this.entry.copyFrom(this.store);
        return this.entry;
    }
    
    private final void readFields() {
        if (this.nameField != null) {
            this.store.setUniqueKey(textOrNull(this.nameField));
        }
        if (this.emailField != null) {
            this.store.setTitle(textOrNull(this.emailField));
        }
        if (this.showGroups && this.groupsField != null) {
            String string;
            String[] splitQuoted;
            if ((splitQuoted = TagStore.splitQuoted(string = this.groupsField.getString(), 0, 0)) != null && splitQuoted.length == 0) {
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
        return this.store.isEmpty();
    }
    
    public final boolean hasChanges(final boolean b) {
        if (b) {
            this.readFields();
        }
        return !this.store.isSameAs(this.entry);
    }
    
    private static final int defaultMaxLength(final int n) {
        return (n == 0) ? 1000 : n;
    }
    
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
    
    static int[] getSelectedIndices(final RecordForm form) {
        return form.selectedIndices;
    }
    
    static int[] setSelectedIndices(final RecordForm form, final int[] selectedIndices) {
        form.selectedIndices = selectedIndices;
        return selectedIndices;
    }
    
    static int setPendingIndex(final RecordForm form, final int pendingIndex) {
        form.pendingIndex = pendingIndex;
        return pendingIndex;
    }
    
    static int setLastIndex(final RecordForm form, final int lastIndex) {
        form.lastIndex = lastIndex;
        return lastIndex;
    }
    
    static int getPendingIndex(final RecordForm form) {
        return form.pendingIndex;
    }
    
    static int getLastIndex(final RecordForm form) {
        return form.lastIndex;
    }
}
