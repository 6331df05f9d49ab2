package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;
import harness.Phone;
import harness.Screen;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import org.junit.After;
import org.junit.Test;

/** F7: browse the phone's photo folder and pick photos into an upload entry. */
public class FileBrowserTest {
    static final String PHOTOS = "file:///C:/predefgallery/predefphotos/";
    Phone phone;

    /**
     * Starts the suite with one account, stored as the client stores it (a vector of ServerConfig
     * in accounts.dat) before the foreground starts, and opens the file browser from the account screen.
     */
    static SelectionForm openBrowser(Phone phone) throws Exception {
        standin.SamplePhotos.write(phone.file(PHOTOS), 2);
        ServerConfig account = new ServerConfig(1);
        account.setLogin("alice");
        account.setToken("token");
        phone.storeAccounts(account);
        phone.startBackground();
        phone.startForeground();
        UploadForm form = (UploadForm) Screen.waitFor(UploadForm.class, 20000);
        Screen.pressItem(form.get(1), TextResources.getString(18));
        return (SelectionForm) Screen.waitFor(SelectionForm.class, 10000);
    }

    /** Opens the browser, opens the photo folder and puts both photos into a new entry form. */
    public static EntryForm pickPhotos(Phone phone, SelectionForm list) throws Exception {
        waitForRows(list, TextResources.getString(108), 2);
        focus(row(list, "predefphotos"));
        Screen.press(list, TextResources.getString(16));
        waitForRows(list, "predefphotos", 2);
        Screen.press(list, TextResources.getString(63));
        Screen.idle();
        Screen.press(list, TextResources.getString(5));
        return (EntryForm) Screen.waitFor(EntryForm.class, 10000);
    }

    /** Waits until the browser shows at least n rows, titled title. */
    static void waitForRows(SelectionForm list, String title, int n) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Object app = ViewHandler.getApp(ViewHandler.getInstance());
        Field f = app.getClass().getDeclaredField("promptHandler");
        f.setAccessible(true);
        Object browser = f.get(app);
        Field opening = browser.getClass().getDeclaredField("dirOpening");
        opening.setAccessible(true);
        // The folder load ends (dirOpening false) after it shows the rows; keys pressed before that are ignored.
        while (!(list.size() >= n && title.equals(list.getTitle()) && Screen.current() == list
                && !((Boolean) opening.get(browser)).booleanValue())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("browser shows " + list.size() + " rows titled " + list.getTitle());
            Thread.sleep(50);
        }
        Screen.idle();
    }

    /** Focuses a row, as a key press moving to it does. */
    static void focus(Item item) throws Exception {
        Method m = ListItem.class.getDeclaredMethod("traverse", int.class, int.class, int.class, int[].class);
        m.setAccessible(true);
        m.invoke(item, Canvas.DOWN, 100, 100, new int[4]);
    }

    static String[] lines(Item item) throws Exception {
        Field f = ListItem.class.getDeclaredField("lines");
        f.setAccessible(true);
        return (String[]) f.get(item);
    }

    static ResultItem row(SelectionForm list, String name) throws Exception {
        for (int i = 0; i < list.size(); i++)
            if (name.equals(((ResultItem) list.get(i)).getFile().getName()))
                return (ResultItem) list.get(i);
        throw new AssertionError("no row " + name);
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void browseAndPickPhotos() throws Exception {
        phone = new Phone("browse");
        SelectionForm list = openBrowser(phone);
        // Root: the folders under C:/predefgallery/ and the memory card.
        waitForRows(list, TextResources.getString(108), 2);
        focus(row(list, "predefphotos"));
        Screen.press(list, TextResources.getString(16));
        waitForRows(list, "predefphotos", 2);

        // A row shows the file's size and date where they belong.
        File photo = phone.file(PHOTOS + "photo1.jpg");
        String[] l = lines(row(list, "photo1.jpg"));
        assertEquals(FileItem.formatSize(photo.length()), l[2]);
        assertEquals(DataFile.formatDate(row(list, "photo1.jpg").getFile().getLastModified()), l[1]);

        // Sorting by size (mode 2, largest first) puts the larger photo2 on top.
        Screen.press(list, TextResources.getString(91));
        javax.microedition.lcdui.List modes = (javax.microedition.lcdui.List) Screen.waitFor(SortModeList.class, 5000);
        modes.setSelectedIndex(1, true);
        Field sel = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
        sel.setAccessible(true);
        ViewHandler.getInstance().commandAction((javax.microedition.lcdui.Command) sel.get(modes), modes);
        waitForRows(list, "predefphotos", 2);
        assertEquals("photo2.jpg", ((ResultItem) list.get(0)).getFile().getName());

        // Open on a photo views it through the phone's content viewer; details show its size.
        focus(row(list, "photo1.jpg"));
        Screen.press(list, TextResources.getString(16));
        Screen.idle();
        assertEquals("C:/predefgallery/predefphotos/photo1.jpg", com.nokia.mid.impl.jms.core.Launcher.getLastPath());
        Screen.press(list, TextResources.getString(15));
        InfoForm details = (InfoForm) Screen.waitFor(InfoForm.class, 5000);
        assertEquals("photo1.jpg", details.getTitle());
        Screen.press(details, TextResources.getString(2));
        Screen.waitFor(SelectionForm.class, 5000);

        // Back goes up to the root list, and the folder opens again.
        Screen.press(list, TextResources.getString(2));
        waitForRows(list, TextResources.getString(108), 2);
        focus(row(list, "predefphotos"));
        Screen.press(list, TextResources.getString(16));
        waitForRows(list, "predefphotos", 2);

        // Mark one, then all; command 36 puts the marked photos into a new entry.
        Screen.pressItem(row(list, "photo1.jpg"), TextResources.getString(62));
        assertTrue(row(list, "photo1.jpg").isMarked());
        Screen.press(list, TextResources.getString(63));
        Screen.idle();
        Screen.press(list, TextResources.getString(5));
        EntryForm entry = (EntryForm) Screen.waitFor(EntryForm.class, 10000);
        assertEquals(2, EntryForm.draftOf(entry).getFiles().size());
        assertEquals(3, EntryForm.itemsOf(entry).length);
    }
}
