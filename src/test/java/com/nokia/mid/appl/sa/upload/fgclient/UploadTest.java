package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import harness.Phone;
import harness.Screen;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import org.junit.After;
import org.junit.Test;
import unnamed.ContactProfile;
import unnamed.FileItem;
import unnamed.IdCommand;
import unnamed.InfoForm;
import unnamed.PhotoListForm;
import unnamed.ServerConfig;
import unnamed.UploadEntry;
import unnamed.UploadHandler;
import unnamed.UploadListScreen;

/** F10/F11/B2/B3: entries saved in the client are sent from the pending list and uploaded by the background MIDlet. */
public class UploadTest {
    static final String PHOTOS = "file:///C:/predefgallery/predefphotos/";
    private Phone phone;
    private ServerConfig account;

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    /** Starts everything, adds an account with a token minted by the stand-in and selects it. */
    void start() throws Exception {
        phone = new Phone("upload");
        phone.startPhotoService();
        phone.photoService("reset");
        phone.startPhoneServices();
        standin.SamplePhotos.write(phone.file(PHOTOS), 2);
        phone.startBackground();
        phone.startForeground();
        Screen.waitFor(InfoForm.class, 20000);
        String frob = between(get("/services/rest?method=flickr.auth.getFrob"), "<frob>", "</frob>");
        String token = between(get("/services/rest?method=flickr.auth.getToken&frob=" + frob), "<token>", "</token>");
        account = new ServerConfig(unnamed.SettingsStore.nextSeq());
        account.setLogin("standin-user");
        account.setPasswd(token);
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

    /** An entry built as EntryForm builds one and saved as a draft as EntryForm's "save" does. */
    UploadEntry draft(String title, String[] tags, int photos) throws Exception {
        UploadEntry entry = new UploadEntry();
        entry.setName(title);
        entry.setPath("about " + title);
        entry.setUrls(tags);
        entry.setInfo(account);
        for (int i = 1; i <= photos; i++)
            entry.addFile(new ContactProfile(new FileItem(FileItem.stripScheme(PHOTOS + "photo" + i + ".jpg"))));
        assertTrue(((UploadHandler) field(control(), "uploadQueue")).resetEntry(entry));
        return entry;
    }

    /** Opens the pending list as the account screen's "pending uploads" command (24) does. */
    static PhotoListForm pending() throws Exception {
        unnamed.ViewHandler.getInstance().commandAction(new IdCommand((short) 24, (short) 0, 4, 1), (Item) null);
        return (PhotoListForm) Screen.waitFor(PhotoListForm.class, 5000);
    }

    @Test
    public void entryIsUploadedWithMetadata() throws Exception {
        start();
        draft("Holiday", new String[] {"sea", "sun"}, 2);
        PhotoListForm list = pending();
        Screen.pressItem(item(list, 53), 53);
        Screen.waitFor(UploadListScreen.class, 10000);
        Alert done = (Alert) Screen.waitFor(Alert.class, 30000);
        assertEquals(TextResources.getString(105), done.getString());
        String state = phone.photoService(null);
        System.out.println(state);
        assertTrue(state, state.contains("Holiday"));
    }
}
