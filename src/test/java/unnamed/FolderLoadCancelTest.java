/*
 * Drives the file browser on an emulated phone and checks that a slow folder load can be
 * cancelled. It fills a predefined folder with 3000 empty jpg files so that listing it is slow,
 * then opens that folder. It presses a command on the loading alert and expects the three-row list
 * to come back. The @After method closes the phone that each test opens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;
import harness.Phone;
import harness.Screen;
import java.io.File;
import javax.microedition.lcdui.Alert;
import org.junit.After;
import org.junit.Test;

/** F7: cancelling a slow folder load (command 49) stops it and shows the folder it came from again. */
public class FolderLoadCancelTest {
    Phone phone;

    @After
    public void close() throws Exception {
        phone.close();
    }

    @Test
    public void cancelSlowFolderLoad() throws Exception {
        phone = new Phone("cancel");
        File many = phone.file("file:///C:/predefgallery/many/");
        many.mkdirs();
        // 3000 files keep the load running long enough for the alert's command to be pressed while
        // it is still loading.
        for (int i = 0; i < 3000; i++)
            new File(many, "p" + i + ".jpg").createNewFile();
        SelectionForm list = FileBrowserTest.openBrowser(phone);
        FileBrowserTest.waitForRows(list, TextResources.getString(108), 3);
        FileBrowserTest.focus(FileBrowserTest.row(list, "many"));
        Screen.press(list, TextResources.getString(16));
        Alert loading = (Alert) Screen.waitFor(Alert.class, 5000);
        // Waits for the title to switch to "many", so the cancel lands during the load and not
        // before it starts.
        while (!"many".equals(list.getTitle()))
            Thread.sleep(5);
        Screen.press(loading, TextResources.getString(3));
        FileBrowserTest.waitForRows(list, TextResources.getString(108), 3);
        // Three rows show that the earlier list is back and that none of the folder's entries
        // remain.
        assertEquals(3, list.size());
    }
}
