package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Phone;
import harness.Screen;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import unnamed.ContactProfile;
import unnamed.FileItem;
import unnamed.IdCommand;
import unnamed.InfoForm;
import unnamed.PhotoListForm;
import unnamed.ServerConfig;
import unnamed.UploadEntry;
import unnamed.UploadHandler;
import unnamed.UploadListScreen;

/** Test helper: a phone with the stand-ins, both MIDlets and an account; entries sent the client's way. */
class Uploads {
    static final String PHOTOS = "file:///C:/predefgallery/predefphotos/";
    Phone phone;
    ServerConfig account;

    /** Starts everything (upload.jad plus these lines), adds an account with a token minted by the stand-in and selects it. */
    void start(int photos, String... jad) throws Exception {
        phone = new Phone("upload");
        if (jad.length > 0)
            phone.jad(jad);
        phone.startPhotoService();
        phone.photoService("reset");
        phone.startPhoneServices();
        standin.SamplePhotos.write(phone.file(PHOTOS), photos);
        phone.startBackground();
        phone.startForeground();
        Screen.waitFor(InfoForm.class, 20000);
        String frob = between(get("/services/rest?method=flickr.auth.getFrob"), "<frob>", "</frob>");
        String token = between(get("/services/rest?method=flickr.auth.getToken&frob=" + frob), "<token>", "</token>");
        account = new ServerConfig(unnamed.SettingsStore.nextSeq());
        account.setLogin("standin-user");
        account.setToken(token);
        account.setCallbackUrl("http://localhost/upload/standin-user/");
        AccountStore accounts = (AccountStore) field(control(), "selectionModel");
        accounts.addAccount(account);
        accounts.setSelected(account);
    }

    static UploadControl control() throws Exception {
        return (UploadControl) field(org.microemu.MIDletBridge.getCurrentMIDlet(), "engine");
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String get(String path) throws Exception {
        java.io.InputStream in = new java.net.URL("http://127.0.0.1" + path).openStream();
        String s = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return s;
    }

    static String between(String s, String a, String b) {
        int i = s.indexOf(a) + a.length();
        return s.substring(i, s.indexOf(b, i));
    }

    /** The first item of a form that carries its own command with this id. */
    static Item item(Form f, int id) throws Exception {
        for (int i = 0; i < f.size(); i++) {
            java.lang.reflect.Field c = Item.class.getDeclaredField("commands");
            c.setAccessible(true);
            Vector v = (Vector) c.get(f.get(i));
            for (int j = 0; v != null && j < v.size(); j++)
                if (((IdCommand) v.elementAt(j)).getCommandId() == id)
                    return f.get(i);
        }
        throw new AssertionError("no item with command " + id + " on " + f);
    }

    /** An entry built as EntryForm builds one from photos read as the browser reads them, saved as a draft as EntryForm's "save" does. */
    UploadEntry draft(String title, String[] tags, int photos) throws Exception {
        UploadEntry entry = new UploadEntry();
        entry.setName(title);
        entry.setPath("about " + title);
        entry.setUrls(tags);
        entry.setInfo(account);
        for (int i = 1; i <= photos; i++) {
            FileItem file = new FileItem(FileItem.stripScheme(PHOTOS + "photo" + i + ".jpg"));
            assertTrue(file.readDetails());
            entry.addFile(new ContactProfile(file));
        }
        assertTrue(queue().saveUpload(entry));
        return entry;
    }

    /** Opens the pending list as the account screen's "pending uploads" command (24) does. */
    static PhotoListForm pending() throws Exception {
        unnamed.ViewHandler.getInstance().commandAction(new IdCommand((short) 24, (short) 0, 4, 1), (Item) null);
        return (PhotoListForm) Screen.waitFor(PhotoListForm.class, 5000);
    }

    UploadHandler queue() throws Exception {
        return (UploadHandler) field(control(), "uploadQueue");
    }

    /**
     * Sends the first pending entry with "upload now" (53) and returns its progress screen. The caller
     * holds the first post (force=upload&status=hold) until then, or a fast upload ends first.
     */
    UploadListScreen uploadNow() throws Exception {
        PhotoListForm list = pending();
        Screen.pressItem(item(list, 53), 53);
        return (UploadListScreen) Screen.waitFor(UploadListScreen.class, 10000);
    }

    /** Waits for an alert with the text of this id. */
    static void note(int text) throws Exception {
        Screen.alert(TextResources.getString(text), 30000);
    }

    /** The only pending entry of the account. */
    UploadEntry pendingEntry() throws Exception {
        UploadEntry[] e = queue().findEntries(account);
        assertEquals(1, e == null ? 0 : e.length);
        return e[0];
    }

    /** Presses a screen command the way ViewHandler gets it from the screen. */
    static void press(javax.microedition.lcdui.Displayable d, int id) {
        unnamed.ViewHandler.getInstance().commandAction(new IdCommand((short) id, (short) 0, 4, 1), d);
    }

    /** Waits until the photo service holds n uploads and returns its state. */
    String uploads(int n) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        String s;
        while ((s = phone.photoService(null)).split("\"slug\"", -1).length - 1 < n) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("expected " + n + " uploads: " + s);
            Thread.sleep(100);
        }
        return s;
    }

    /** Waits until the photo service's state holds this text and returns the state. */
    String serviceHas(String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        String s;
        while (!(s = phone.photoService(null)).contains(text)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("expected " + text + " in " + s);
            Thread.sleep(100);
        }
        return s;
    }

    /** Waits up to a minute until the condition holds. */
    static void waitUntil(String what, java.util.concurrent.Callable<Boolean> c) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !c.call(); Thread.sleep(50))
            assertTrue(what, System.currentTimeMillis() < end);
    }
}
