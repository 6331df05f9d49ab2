package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Phone;
import harness.Screen;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import unnamed.InfoForm;
import unnamed.MenuScreen;
import unnamed.ServerConfig;
import unnamed.ContactProfile;
import unnamed.EntryForm;
import unnamed.FileItem;
import unnamed.SelectionForm;
import unnamed.UploadEntry;
import unnamed.UploadForm;

/**
 * F3, F5, F6, F12, F13 on one phone, in order: a refused login, a failed frob request, adding an
 * account, its image size, view online, a removal and an addition that can't be saved, removal and
 * a new account after it (re-authentication, F4: UploadErrorsTest).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone("accounts");
        phone.startPhotoService();
        phone.startPhoneServices();
        phone.startBackground();
        phone.startForeground();
        Screen.recordPlatformRequests();
        pressInfo(TextResources.getString(47));
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.close();
    }

    static ServerConfig[] accounts() throws Exception {
        Field f = AccountStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        return ((AccountStore) f.get(null)).getAccounts();
    }

    /** Waits for an alert with the given text. */
    static Alert alert(String text) throws Exception {
        return Screen.alert(text, 20000);
    }

    /** Waits for an info screen with the given command and presses it. */
    static void pressInfo(String label) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Displayable d = Screen.waitFor(InfoForm.class, 20000);
            for (int i = 0; i < Screen.commands(d).size(); i++)
                if (label.equals(((javax.microedition.lcdui.Command) Screen.commands(d).elementAt(i)).getLabel())) {
                    Screen.press(d, label);
                    return;
                }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no " + label + " on " + d);
            Thread.sleep(50);
        }
    }

    /** From the account list: the "add" row, then OK on the sign-up info. */
    static void login() throws Exception {
        MenuScreen list = (MenuScreen) Screen.waitFor(MenuScreen.class, 20000);
        Screen.pressItem(list.get(list.size() - 1), TextResources.getString(18));
        pressInfo(TextResources.getString(12));
    }

    @Test
    public void a_refusedTokenGivesLoginFailedAndNoAccount() throws Exception {
        // the first-run screen leads to the account list and the network check's info screen
        phone.photoService("refuseToken=true");
        pressInfo(TextResources.getString(12));
        alert(TextResources.getString(52));
        phone.photoService("refuseToken=false");
        assertEquals(0, accounts().length);
    }

    @Test
    public void aa_failedFrobRequestOpensNoLoginPage() throws Exception {
        phone.photoService("force=frob&status=500");
        int before = Screen.platformRequests.size();
        login();
        alert(TextResources.getString(52));
        for (String url : Screen.platformRequests.subList(before, Screen.platformRequests.size()))
            assertTrue(url, url == null || !url.contains("frob=null"));
        assertEquals(0, accounts().length);
    }

    @Test
    public void b_addAccountStoresTokenAndAddresses() throws Exception {
        phone.photoService("user=alice");
        login();
        UploadForm main = (UploadForm) Screen.waitFor(UploadForm.class, 30000);
        ServerConfig[] a = accounts();
        assertEquals(1, a.length);
        assertEquals("alice", a[0].getLogin());
        assertTrue(phone.photoService(null).contains("\"token\":\"" + a[0].getToken() + "\""));
        assertEquals("http://localhost/upload/alice/", a[0].getCallbackUrl());
        assertEquals("http://localhost/photos/alice/", a[0].getStoragePath());
        assertTrue(Screen.platformRequests.get(Screen.platformRequests.size() - 1)
            .startsWith("http://localhost/services/auth/?"));
    }

    @Test
    public void c_imageSizeIsStoredInTheAccount() throws Exception {
        UploadForm main = (UploadForm) Screen.waitFor(UploadForm.class, 20000);
        Screen.press(main, TextResources.getString(19));
        Form sizes = (Form) Screen.waitFor(unnamed.ResizeOptionsForm.class, 20000);
        ((javax.microedition.lcdui.ChoiceGroup) sizes.get(0)).setSelectedIndex(1, true);   // 640x480
        Screen.pressItem(sizes.get(1), TextResources.getString(18));   // the "Save" button
        Screen.waitFor(UploadForm.class, 20000);
        assertEquals(640, accounts()[0].getImageWidth());
        assertEquals(480, accounts()[0].getImageHeight());
    }

    @Test
    public void d_iconAskedForAtTwoSizesComesAtEach() throws Exception {
        // as lists with other row heights ask; the phone's image service scales them
        assertEquals(10, ImageScaler.loadScaledResource("/provider_list_icon.png", 10, 10, false).getWidth());
        assertEquals(20, ImageScaler.loadScaledResource("/provider_list_icon.png", 20, 20, false).getWidth());
    }

    @Test
    public void d_viewOnlineOpensTheAccountPage() throws Exception {
        UploadForm main = (UploadForm) Screen.waitFor(UploadForm.class, 20000);
        int before = Screen.platformRequests.size();
        Screen.pressItem(main.get(2), TextResources.getString(18));
        long end = System.currentTimeMillis() + 20000;
        while (Screen.platformRequests.size() == before && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertEquals("http://localhost/photos/alice/", Screen.platformRequests.get(before));
    }

    /** A folder in the place of the client's temporary account file makes its saves fail. */
    static void failSaves(boolean fail) {
        java.io.File tmp = phone.file("file:///C:/private/accounts.dat.tmp");
        if (fail) {
            new java.io.File(tmp, "x").mkdirs();
        } else {
            new java.io.File(tmp, "x").delete();
            tmp.delete();
        }
    }

    @Test
    public void e_failedRemovalKeepsTheAccountOnceAndSelected() throws Exception {
        UploadForm main = (UploadForm) Screen.waitFor(UploadForm.class, 20000);
        failSaves(true);
        Screen.press(main, TextResources.getString(78));
        Screen.press(alert(TextResources.getString(80).replace("%U", "alice")), TextResources.getString(20));
        alert(TextResources.getString(38));
        failSaves(false);
        assertEquals(1, accounts().length);
        Field f = AccountStore.class.getDeclaredField("instance");
        f.setAccessible(true);
        assertEquals("alice", ((AccountStore) f.get(null)).getSelected().getLogin());   // its screen still works
    }

    /** The MIDlet's control, whose upload queue the client's screens use. */
    static UploadControl control() throws Exception {
        Field f = UploadApp.class.getDeclaredField("engine");
        f.setAccessible(true);
        return (UploadControl) f.get(org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void f_removeAccountRemovesItAndItsQueuedEntries() throws Exception {
        Screen.waitFor(UploadForm.class, 20000);
        // a saved draft: it stays in both queues without being uploaded
        standin.SamplePhotos.write(phone.file("file:///C:/predefgallery/predefphotos/"), 2);
        UploadEntry entry = new UploadEntry();
        entry.addFile(new ContactProfile(new FileItem("file:///C:/predefgallery/predefphotos/photo1.jpg")));
        entry.setInfo(accounts()[0]);
        assertTrue(UploadControl.getUploadQueue(control()).saveUpload(entry));
        UploadForm main = (UploadForm) Screen.waitFor(UploadForm.class, 20000);
        assertEquals(1, UploadControl.getUploadQueue(control()).countEntries(accounts()[0]));
        // the server rewrites the file as its uploader starts, so a read may find it empty for a moment
        Uploads.waitUntil("the draft in the background queue", () -> backgroundQueue() == 1);
        Screen.press(main, TextResources.getString(78));
        Screen.press(alert(TextResources.getString(80).replace("%U", "alice")), TextResources.getString(20));
        Screen.press(alert(TextResources.getString(77)), TextResources.getString(12));
        assertEquals(1, ((MenuScreen) Screen.waitFor(MenuScreen.class, 20000)).size());   // only "add"
        assertEquals(0, accounts().length);
        assertEquals(0, UploadControl.getUploadQueue(control()).size());
        assertEquals(0, backgroundQueue());

        // an account whose save fails is not kept, and the list is left as stored
        failSaves(true);
        phone.photoService("user=carol");
        login();
        alert(TextResources.getString(21));
        failSaves(false);
        assertEquals(0, accounts().length);

        // an account added after the removal is selected and gets its own screen and drafts
        phone.photoService("user=bob");
        login();
        UploadForm bob = (UploadForm) Screen.waitFor(UploadForm.class, 30000);
        Screen.pressItem(bob.get(1), TextResources.getString(18));
        EntryForm form = unnamed.FileBrowserTest.pickPhotos(phone, (SelectionForm) Screen.waitFor(SelectionForm.class, 10000));
        unnamed.EntryFormTest.back(form, 20);
        assertEquals("bob", accounts()[0].getLogin());
        assertEquals(1, UploadControl.getUploadQueue(control()).countEntries(accounts()[0]));
    }

    /** The entries in the background server's queue file, as its index counts them; read only, as the server writes it. */
    static int backgroundQueue() {
        unnamed.FileDirectory index = new unnamed.FileDirectory(UploadEntry.PRIVATE_DIR + "upload_entries.dat");
        try {
            index.loadDirectory();
        } catch (java.io.IOException e) {
            return 0;   // no queue file
        }
        return index.getSize();
    }
}
