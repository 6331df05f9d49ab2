package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;
import harness.Phone;
import harness.Screen;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;
import org.junit.After;
import org.junit.Test;

/** F8: compose an entry (title, description, tags, caption, view and remove a photo); back saves it as a draft or discards it. */
public class EntryFormTest {
    Phone phone;

    static TextField field(EntryForm form, int label) {
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof TextField && TextResources.getString(label).equals(form.get(i).getLabel()))
                return (TextField) form.get(i);
        throw new AssertionError("no field " + TextResources.getString(label));
    }

    static UploadHandler queue() throws Exception {
        Field f = UploadHandler.class.getDeclaredField("instance");
        f.setAccessible(true);
        return (UploadHandler) f.get(null);
    }

    /** Presses back on the form and answers the save question with the given command text. */
    public static void back(EntryForm form, int answer) throws Exception {
        Screen.press(form, TextResources.getString(2));
        Alert a = (Alert) Screen.waitFor(Alert.class, 5000);
        Screen.press(a, TextResources.getString(answer));
        Screen.waitFor(UploadForm.class, 10000);
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void backSavesDraftOrDiscards() throws Exception {
        phone = new Phone("compose");
        EntryForm form = FileBrowserTest.pickPhotos(phone, FileBrowserTest.openBrowser(phone));
        field(form, 100).setString("Sunset");
        field(form, 41).setString("At the beach");
        field(form, 98).setString("sea \"blue sky\"");
        // Moving right in the photo strip shows the first photo's caption field.
        Method move = ImagePickerItem.class.getDeclaredMethod("moveSelection", int.class);
        move.setAccessible(true);
        move.invoke(form.get(0), 1);
        field(form, 33).setString("first photo");
        // The second photo is viewed, then removed from the entry.
        move.invoke(form.get(0), 1);
        Screen.pressItem(form.get(0), TextResources.getString(16));
        Screen.idle();
        assertEquals("C:/predefgallery/predefphotos/photo2.jpg", com.nokia.mid.impl.jms.core.Launcher.getLastPath());
        Screen.pressItem(form.get(0), TextResources.getString(79));
        Screen.idle();
        assertEquals(1, EntryForm.draftOf(form).getFiles().size());
        back(form, 20);

        assertEquals(1, queue().entries.size());
        UploadEntry e = (UploadEntry) queue().entries.elementAt(0);
        assertEquals(0, e.getState());
        assertEquals("Sunset", e.getName());
        assertEquals("At the beach", e.getPath());
        assertArrayEquals(new String[] {"sea", "blue sky"}, e.getUrls());
        assertEquals(1, e.getFiles().size());
        assertEquals("first photo", e.getFile(0).getProfileName());
        // Saving keeps the file names (they were blanked in place) and adds the entry's tags to the tag list.
        assertEquals("photo1.jpg", e.getFile(0).getFile().getName());
        assertEquals("image/jpeg", e.getFile(0).getFile().getMimeType());
        assertArrayEquals(new String[] {"blue sky", "sea"}, TagList.getInstance().getTags());

        // A second entry, discarded: the queue keeps only the draft.
        Screen.pressItem(((UploadForm) Screen.current()).get(1), TextResources.getString(18));
        form = FileBrowserTest.pickPhotos(phone, (SelectionForm) Screen.waitFor(SelectionForm.class, 10000));
        field(form, 100).setString("Other");
        back(form, 11);
        assertEquals(1, queue().entries.size());
    }
}
