package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.sa.upload.DateFormatter;
import com.nokia.mid.appl.sa.upload.Texts;

/**
* Form for viewing/editing a store record set
*/
public final class RecordEditForm
    extends Navigable
    implements CommandHandler
{
    /** Strip of item thumbnails shown at the top of the form */
    private ThumbnailStrip itemList;
    
    /** Field for the store title */
    private TextField titleField;
    /** Field for the URL */
    private TextField urlField;
    /** Keywords field */
    private TextField keywordsField;
    /** Field for editing the individual item size */
    private TextField sizeField;
    /** Quality selection for an individual item */
    private ChoiceGroup qualityChoice;
    /** Item carrying the command to add items to the store */
    private StringItem addItem;
    /** All items in the store */
    private RecordItem [] items;
    /** Number of fields that do not depend on the item selection */
    private final int baseCount;
    /** If true, keywords are edited for the whole store, otherwise per item */
    private final boolean showKeywords;
    /** The actual store record set */
    private RecordStore store;
    /** Working copy of the record set. If validation is successful,
    * it will replace the original */
    private RecordStore workingStore;
    /** Background loader for the item thumbnails */
    private Worker worker;

    /**
     * Set and read only through the static accessors below; nothing in this class itself uses
     * these values.
     */
    private int maskWidth;
    private int maskHeight;
    private int maskPixels[];

    /**
    * Create new record editing form
    * @param store Store to be edited, null to create a new store
    */
    public RecordEditForm(RecordStore store)
    {
        super(Texts.get(102));
        final AppSettings settings = AppContext.getInstance().getSettings();
        showKeywords = true;
        final ProfileData profile = settings.getProfile();
        // Slot 0 of items stays null and has no record behind it, so item i of the strip maps to
        // record i - 1 in the working store.
        items = new RecordItem[1];
        items[0] = null;
        // The loader thread is started here and runs until finishEditing stops it, so every form
        // that is created must be finished.
        worker = new Worker(ListScreen.createQueue(2), ListScreen.createCache(2));
        new Thread(worker).start();
        itemList = new ThumbnailStrip(this);
        append(itemList);
        // Fields whose profile mode is 4 are left out
        if (profile.getTitleMode() != 4)
        {
            // A profile value of zero becomes 1000 through defaultIfZero and is used as the
            // field's maximum size.
            titleField = new TextField(Texts.get(96), null, defaultIfZero(profile.getTitleValue()),
                                       TextField.ANY);
            append(titleField);
        }
        if (profile.getUrlMode() != 4)
        {
            urlField = new TextField(Texts.get(40), null, defaultIfZero(profile.getUrlValue()),
                                     TextField.ANY);
            append(urlField);
        }
        if (profile.getKeywordsMode() != 4)
        {
            keywordsField = new TextField(
                                Texts.get(94),
                                "", 1000, TextField.ANY);
            // The keywords field carries its own item command, dispatched to this form's
            // commandAction.
            keywordsField
            .addCommand(new ActionCommand((short) 32,
                                          (short) 33,
                                          4,
                                          1));
            keywordsField.setItemCommandListener(this);
            if (showKeywords)
                append(keywordsField);
        }
        addItem = new StringItem(null, Labels.get(92), Item.BUTTON);
        addItem.setLayout(Item.LAYOUT_CENTER);
        addItem.setItemCommandListener(this);
        addItem.addCommand(new ActionCommand((short) 35, (short) 17, 4, 1));
        append(addItem);
        // Everything appended up to this point is permanent; showItem appends and deletes the
        // per-item fields only past baseCount, so sizeField is deliberately not appended here.
        baseCount = size();
        if (profile.getSizeMode() != 4)
        {
            sizeField = new TextField(Texts.get(32), null,
                                      defaultIfZero(profile.getSizeValue()),
                                      TextField.ANY);
        }
        // With no store given, a new one is created and titled with the current date and time.
        if (store == null)
        {
            store = new RecordStore();
            store.setTitle(DateFormatter.format(System
                                               .currentTimeMillis()));
        }
        this.store = store;
        // Edit a working copy; commitStore copies it back to the store
        workingStore = new RecordStore(store);
        // Must run after workingStore is set and after baseCount is fixed, because loadFields
        // fills the strip and then calls showItem(null, -1) to trim the form back to baseCount.
        loadFields();
        addCommand(new ActionCommand((short) 35, (short) 92, 4, 10));
        addCommand(new ActionCommand((short) 33, (short) 23, 1, 11));
        addCommand(new ActionCommand((short) 26, (short) 8, 1, 12));
        addCommand(new ActionCommand((short) 48, (short) 3, 2, 1));
    }

    /**
    * Remove the selected item from the store
    */
    public final void deleteSelectedItem()
    {
        // The index is a strip index, so the record removed is index - 1, and the null slot 0 must
        // not be selected here. Example: with items {null, A, B}, deleting index 2 removes record
        // 1 and leaves {null, A}.
        int index = itemList.getSelectedIndex();
        int count = items.length;
        final RecordItem originalItem = items[index];
        workingStore.removeRecord(index - 1);
        worker.removeSlot(originalItem);
        RecordItem[] newItems = new RecordItem[count - 1];
        if (index > 0)
            System.arraycopy(items, 0, newItems, 0, index);
        if (index < items.length - 1)
            System.arraycopy(items, index + 1, newItems, index, items.length - index - 1);
        items = newItems;
        itemList.reset();
    }

    public final MediaItem getSelectedItem()
    {
        return itemList.getSelectedPhoto();
    }

    /**
    * Add a set of items to the store
    * @param newItems Array of items that will be added to the current store
    * @param storeItems If true, the items are also added to the working store,
    *          otherwise they are only added to the list
    */
    public final void addItems(MediaItem[] newItems, boolean storeItems)
    {
        // The duplicate check compares URIs against the existing slots from 1 onward, skipping the
        // null placeholder. Duplicates are set to null in the caller's array, which therefore
        // changes.
        int newItemCount = 0;
        for (int i = 0; i < newItems.length; i++)
        {
            boolean duplicate = false;
            // Only existing items are checked, so two equal URIs within newItems are both added.
            for (int j = 1; j < items.length; j++)
            {
                MediaItem existingItem;
                if ((existingItem = items[j].getMedia()) != null
                        && existingItem.getUri().equals(newItems[i].getUri()))
                {
                    duplicate = true;
                }
            }
            if (!duplicate)
                newItemCount++;
            else
                newItems[i] = null;
        }
        int oldLen = items.length;
        RecordItem[] ris = new RecordItem[oldLen + newItemCount];
        System.arraycopy(items, 0, ris, 0, oldLen);
        int index = oldLen + 0;
        // Wrap each new MediaItem in a RecordItem slot
        for (int i = 0; i < newItems.length; i++)
            if (newItems[i] != null)
            {
                // Each new slot queues a thumbnail load on the worker, and the worker calls back
                // into this form when it is ready.
                ris[index++] = worker.createSlot(newItems[i], null,
                                                 this, 1);
                // When loading from the store, storeItems is false, so records that already exist
                // are not added a second time.
                if (storeItems)
                {
                    final ItemRecord item = new ItemRecord(newItems[i]);
                    workingStore.addRecord(item);
                }
            }
        items = ris;
        itemList.reset();
    }

    /**
    * Called when a thumbnail image is ready; refreshes the item strip
    */
    public final void refreshItemList(Image image)
    {
        itemList.refresh();
    }

    /**
    * Stop and remove all background threads
    */
    public final void finishEditing()
    {
        // Kill background image fetching
        worker.stop();
        worker.clear();
    }

    private final void loadFields()
    {
        if (titleField != null)
            titleField.setString(workingStore.getTitle());
        if (urlField != null)
            urlField.setString(workingStore.getUrl());
        if (showKeywords)
        {
            if (keywordsField != null)
            {
                // The field is cleared first because addKeywords merges into its current text
                // rather than replacing it.
                keywordsField.setString(null);
                addKeywords(workingStore.getKeywords());
            }
        }
        Vector vector;
        if (itemList != null
                && (vector = workingStore.getItemVector()) != null)
        {
            MediaItem[] items = new MediaItem[vector.size()];
            for (int i = 0; i < vector.size(); i++)
            {
                items[i] = ((ItemRecord) vector.elementAt(i)).getMedia();
            }
            // Old thumbnail jobs are dropped before the stored items are queued again.
            worker.clear();
            addItems(items, false);
        }
        // Hide the item fields
        showItem(null, -1);
    }

    /**
     * The selectedIndex here is a record index, which is the strip index minus 1. Keywords are
     * saved per item only when the store-wide keywords field is not in use.
     */
    private void saveItemFields(int selectedIndex)
    {
        ItemRecord itemRecord = workingStore.getRecord(selectedIndex);
        if (!showKeywords)
        {
            if (keywordsField != null)
                itemRecord.setKeywords(readKeywords());
        }
        if (sizeField != null)
            itemRecord.setSize(textOrNull(sizeField));
        if (qualityChoice != null)
            itemRecord.setQuality((byte) qualityChoice.getSelectedIndex());
    }

    /**
    * Return the text in a text field if it is not empty
    * @return Null if the field is empty
    */
    private static String textOrNull(final TextField field)
    {
        String string;
        // An empty field is read as null, so the setters on the store never receive an empty
        // string.
        if ((string = field.getString()).length() == 0)
            return null;
        else
            return string;
    }

    /**
    * Populate and display form for the given item.
    * If item is null, remove the form from view
    * @param itemRecord Item to be displayed
    * @param selectedIndex Index from which the item originated
    */
    private void showItem(ItemRecord itemRecord, int selectedIndex)
    {
        // The fields of the previously shown item are written back before they are overwritten. A
        // negative index skips this step.
        if (selectedIndex >= 0 && selectedIndex < workingStore.getCount())
            saveItemFields(selectedIndex);
        // No item - remove all item fields
        if (itemRecord == null)
        {
            int count = size();
            for (; count > baseCount; count--)
            {
                // Always deletes at baseCount, because each deletion shifts the later items down.
                delete(baseCount);
            }
        }
        else
        {
            // The per-item fields are appended only once, and later calls just refill them.
            if (size() <= baseCount)
            {
                if (keywordsField != null)
                    if (!showKeywords)
                        append(keywordsField);
                if (sizeField != null)
                    append(sizeField);
                if (qualityChoice != null)
                    append(qualityChoice);
            }
            // Set values
            if (!showKeywords)
            {
                if (keywordsField != null)
                {
                    keywordsField.setString(null);
                    addKeywords(itemRecord.getKeywords());
                }
            }
            if (sizeField != null)
                sizeField.setString(itemRecord.getSize());
            if (qualityChoice != null)
                qualityChoice.setSelectedIndex(itemRecord.getQuality(),
                                               true);
        }
    }

    /**
    * Read keywords from UI
    */
    public final String[] readKeywords()
    {
        String[] keywords;
        // An empty split result is reported as null, so "no keywords" is stored as null and never
        // as an empty array.
        if ((keywords = StringUtil.split(keywordsField.getString(),
                                         0, 0)) != null
                && keywords.length == 0)
            keywords = null;
        return keywords;
    }

    public final void addKeywords(String[] keywords)
    {
        if (keywords == null)
            return;
        // Merge keywords to remove any duplicate entries
        String[] oldKeywords = StringUtil.split(keywordsField.getString(),
                                                0, 0);
        int removedKeywords = 0;
        int i;
        for (i = 0; i < keywords.length; i++)
        {
            String newKeyword = keywords[i];
            for (int j = 0; j < oldKeywords.length; j++)
                if (oldKeywords[j].equalsIgnoreCase(newKeyword))
                {
                    keywords[i] = null;
                    removedKeywords++;
                    break;
                }
        }
        // Example: with old {a, b} and new {B, c}, one keyword is removed, so the result has 2 + 2
        // - 1 = 3 entries: {a, b, c}.
        String[] result = new String[oldKeywords.length
                                     + keywords.length
                                     - removedKeywords];
        System.arraycopy(oldKeywords, 0, result, 0, oldKeywords.length);
        i = oldKeywords.length;
        for (int j = 0; j < keywords.length; j++)
            if (keywords[j] != null)
                result[i++] = keywords[j];
        // The joined text is limited to 1000, the same maximum as the field.
        keywordsField.setString(StringUtil.join(result, 1000));
    }

    /**
    * Read values from form fields and return store with current
    * field values
    */
    public final RecordStore commitStore()
    {
        // The UI values are saved into the copy first. The copy is then sorted and copied into the
        // original, which keeps its identity for callers.
        saveFields();
        workingStore.sort();
        store.copyFrom(workingStore);
        return store;
    }

    private final void saveFields()
    {
        if (titleField != null)
            workingStore.setTitle(textOrNull(titleField));
        if (urlField != null)
            workingStore.setUrl(textOrNull(urlField));
        if (showKeywords)
        {
            if (keywordsField != null)
                workingStore.setKeywords(readKeywords());
        }
        // The item fields count only if they are currently shown and a real item (strip index > 0)
        // is selected. Index 1 in the strip maps to record 0.
        if (size() > baseCount && ThumbnailStrip.selectedIndexOf(itemList) > 0)
        {
            saveItemFields(ThumbnailStrip.selectedIndexOf(itemList) - 1);
        }
    }

    /**
     * This writes the UI values into the working copy as a side effect. The fromUI flag is
     * ignored.
     */
    public final boolean validate(boolean fromUI)
    {
        saveFields();
        return workingStore.isValid();
    }

    /**
    * Return true if the working copy differs from the original store
    * @param fromUI If true, populate the store with the current UI form values 
    */
    public final boolean hasUnsavedChanges(boolean fromUI)
    {
        if (fromUI)
            saveFields();
        if (!workingStore.isSameAs(store))
            return true;
        return false;
    }

    /**
     * Zero means "no limit configured" and is replaced by 1000.
     */
    private final static int defaultIfZero(int value)
    {
        return value != 0 ? value : 1000;
    }

    // Static accessors for helper classes

    static Worker getWorker(RecordEditForm form)
    {
        return form.worker;
    }

    static RecordItem[] getItems(RecordEditForm form)
    {
        return form.items;
    }

    static void showItem(RecordEditForm form, ItemRecord itemRecord, int selectedIndex)
    {
        form.showItem(itemRecord, selectedIndex);
    }

    static RecordStore getWorkingStore(RecordEditForm form)
    {
        return form.workingStore;
    }

    static int[] getMaskPixels(RecordEditForm form)
    {
        return form.maskPixels;
    }

    static int[] setMaskPixels(RecordEditForm form, int[] maskPixels)
    {
        form.maskPixels = maskPixels;
        return maskPixels;
    }

    static int setMaskWidth(RecordEditForm form, int maskWidth)
    {
        form.maskWidth = maskWidth;
        return maskWidth;
    }

    static int setMaskHeight(RecordEditForm form, int maskHeight)
    {
        form.maskHeight = maskHeight;
        return maskHeight;
    }

    static int getMaskWidth(RecordEditForm form)
    {
        return form.maskWidth;
    }

    static int getMaskHeight(RecordEditForm form)
    {
        return form.maskHeight;
    }

}
