package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.appl.sa.io.activestandby.ActiveStandbyConnection;
import com.nokia.mid.ui.lcdui.LCDUIUtils;
import harness.Phone;
import harness.Screen;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import org.junit.After;
import org.junit.Test;
import standin.LaunchClient;
import unnamed.CustomList;
import unnamed.IdCommand;
import unnamed.MenuScreen;
import unnamed.ResizeOptionsForm;
import unnamed.ServerConfig;

/**
 * F14/F15: another application launches the client in the Settings and StandAlone modes over
 * upload.launcher (the Upload mode: LaunchUploadTest); a launch while a screen is shown is
 * refused; the client goes to the background and comes back from the idle-screen key or a new
 * launch; a phone language change reloads the texts.
 */
public class LaunchTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    /** Two accounts, stored the way AccountStore reads them (a count, then each ServerConfig). */
    static void addAccounts(Phone phone, String token) throws Exception {
        ServerConfig[] accounts = new ServerConfig[2];
        for (int i = 1; i <= 2; i++) {
            accounts[i - 1] = new ServerConfig(i);
            accounts[i - 1].setLogin("user" + i);
            accounts[i - 1].setToken(token);
            accounts[i - 1].setStoragePath("http://127.0.0.1/photos/user" + i + "/");
        }
        phone.storeAccounts(accounts);
    }

    static LaunchClient launcher(Phone phone) throws Exception {
        System.setProperty("localmsg.dir", phone.localmsg.getPath());
        Phone.waitFor(new File(phone.localmsg, "upload.launcher"), 20000);
        return new LaunchClient("upload.launcher");
    }

    /** Presses the first item command with this id, through the item's listener. */
    static void pressItem(Form form, int id) throws Exception {
        Field commands = Item.class.getDeclaredField("commands");
        Field listener = Item.class.getDeclaredField("commandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            Vector v = (Vector) commands.get(item);
            for (int j = 0; v != null && j < v.size(); j++)
                if (((IdCommand) v.elementAt(j)).getCommandId() == id) {
                    if (form instanceof CustomList) { // the row gets the focus first, as on the phone
                        Field selected = CustomList.class.getDeclaredField("selectedItem");
                        selected.setAccessible(true);
                        selected.set(form, item);
                    }
                    ((ItemCommandListener) listener.get(item)).commandAction((Command) v.elementAt(j), item);
                    return;
                }
        }
        throw new AssertionError("no item command " + id + " on " + form);
    }

    static void waitBackground() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!LCDUIUtils.isInBackground() || LCDUIUtils.isDisplayActive(null)) {
            assertTrue("not in the background", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** A screen of the class other than the one the emulator still shows from before. */
    static Displayable waitForNew(Class type, Displayable old) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (Screen.current() == old)
            assertTrue("still " + old, System.currentTimeMillis() < end && sleep());
        return Screen.waitFor(type, 20000);
    }

    static boolean sleep() throws InterruptedException {
        Thread.sleep(50);
        return true;
    }

    @Test
    public void launchModesBackgroundAndLanguage() throws Exception {
        phone = new Phone("launch");
        addAccounts(phone, "token");
        phone.startPhoneServices();
        phone.startBackground();
        phone.startForeground();
        LaunchClient launcher = launcher(phone);

        // Settings: the account list, then the image-size screen; a launch meanwhile is refused.
        assertEquals("OK", launcher.send("Settings", new String[0]));
        Displayable d = Screen.waitFor(MenuScreen.class, 20000);
        assertEquals("Failed", launcher.send("StandAlone", new String[0]));

        // A language change drops the loaded texts; the screens shown after it read them again.
        String title = d.getTitle();
        phone.phoneServices("set language fi FI");

        pressItem((Form) d, 15);
        d = Screen.waitFor(ResizeOptionsForm.class, 10000);
        // Its OK ends the run: the client goes to the background; the idle-screen key brings it back.
        pressItem((Form) d, 50);
        waitBackground();
        ActiveStandbyConnection.pressKey(1);
        d = waitForNew(MenuScreen.class, d);
        assertTrue(LCDUIUtils.isDisplayActive(null));
        assertEquals(title, d.getTitle());

        // Back to the background; a StandAlone launch brings the normal screens.
        Screen.press(d, TextResources.getString(6));
        waitBackground();
        assertEquals("OK", launcher.send("StandAlone", new String[0]));
        waitForNew(MenuScreen.class, d);
        launcher.close();
    }
}
