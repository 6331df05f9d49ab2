package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;
import harness.Phone;
import harness.Screen;
import java.io.DataInputStream;
import java.io.FileInputStream;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.Test;

/** F9: new tags are saved in tags.dat, filtered as you type, deleted, and applied to the entry. */
public class TagSelectorTest {
    Phone phone;

    /** Types a new tag into the tag form and saves it; the tag selector comes back. */
    static TagSelector newTag(String tag) throws Exception {
        PostForm post = (PostForm) Screen.waitFor(PostForm.class, 5000);
        TextField f = (TextField) post.get(0);
        f.setString(tag);
        post.itemStateChanged(f);
        Screen.press(post, TextResources.getString(82));
        return (TagSelector) Screen.waitFor(TagSelector.class, 5000);
    }

    /** Types into the tag selector's search field, as the emulator reports it to the watcher, and waits for the filter. */
    static ChoiceGroup search(TagSelector sel, String text, int shown) throws Exception {
        TagSelector.getSearchField(sel).setString(text);
        TagSelector.getItemListener(sel).itemStateChanged(TagSelector.getSearchField(sel));
        java.lang.reflect.Field worker = ItemStateWatcher.class.getDeclaredField("worker");
        worker.setAccessible(true);
        long end = System.currentTimeMillis() + 5000;
        while (!(sel.get(1) instanceof ChoiceGroup && ((ChoiceGroup) sel.get(1)).size() == shown
                && worker.get(TagSelector.getItemListener(sel)) == null)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("tag list not filtered to " + shown + " for " + text);
            Thread.sleep(50);
        }
        return (ChoiceGroup) sel.get(1);
    }

    /** The tags in tags.dat: a vector of one TagList (count, then the tags). */
    String[] saved() throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream(phone.file("file:///C:/private/tags.dat")));
        assertEquals(1, in.readInt());
        String[] tags = new String[in.readInt()];
        for (int i = 0; i < tags.length; i++)
            tags[i] = in.readUTF();
        in.close();
        return tags;
    }

    /** Selects a tag; the selector updates its commands a moment after the change. */
    static void select(TagSelector sel, ChoiceGroup tags, int i) throws Exception {
        tags.setSelectedIndex(i, true);
        TagSelector.getItemListener(sel).itemStateChanged(tags);
        Thread.sleep(500);
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void newTagIsSavedFilteredAndApplied() throws Exception {
        phone = new Phone("tags");
        EntryForm form = FileBrowserTest.pickPhotos(phone, FileBrowserTest.openBrowser(phone));
        TextField tagsField = EntryFormTest.field(form, 98);
        // With no tags yet, choosing tags opens the new-tag form at once.
        Screen.pressItem(tagsField, TextResources.getString(34));
        TagSelector sel = newTag("sunset");
        Screen.press(sel, TextResources.getString(65));
        sel = newTag("beach");

        assertArrayEquals(new String[] {"beach", "sunset"}, saved());

        // Filter as you type, then delete the selected tag.
        ChoiceGroup tags = search(sel, "SUN", 1);
        assertEquals("sunset", tags.getString(0));
        tags = search(sel, "", 2);
        select(sel, tags, 0);
        // A selection the filter hides is still there once the filter is cleared.
        search(sel, "SUN", 1);
        tags = search(sel, "", 2);
        assertTrue(tags.isSelected(0));
        Screen.press(sel, TextResources.getString(40));
        Screen.idle();
        assertArrayEquals(new String[] {"sunset"}, saved());

        // Apply the selected tag to the entry.
        select(sel, (ChoiceGroup) sel.get(1), 0);
        Screen.press(sel, TextResources.getString(25));
        Screen.waitFor(EntryForm.class, 5000);
        assertEquals("sunset", tagsField.getString());
        assertArrayEquals(new String[] {"sunset"}, form.getTags());
    }
}
