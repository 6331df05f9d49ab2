package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.appl.sa.io.activestandby.ActiveStandbyConnection;
import com.nokia.mid.ui.lcdui.LCDUIUtils;
import harness.Screen;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import standin.LaunchClient;
import unnamed.EntryForm;
import unnamed.InfoForm;

/**
 * F15/F14 with an upload: the client goes to the background while an entry uploads, the idle screen
 * shows it done and ExitWhenFinished ends the MIDlet; an authorisation failure in the background
 * shows its note; a launcher that opened the client in Upload mode gets SetProperties with the
 * account's public address after the upload.
 */
public class BackgroundUploadTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        if (phone != null)
            phone.close();
    }

    static void waitUntil(String what, java.util.concurrent.Callable<Boolean> c) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; !c.call(); Thread.sleep(50))
            assertTrue(what, System.currentTimeMillis() < end);
    }

    @Test
    public void backgroundUploadShowsDoneAndExitsWhenFinished() throws Exception {
        start(2, "ExitWhenFinished: true");
        pad(2, 10);
        draft("Away", new String[0], 2);
        press(uploadNow(), 3);
        LaunchTest.waitBackground();
        ActiveStandbyConnection.activate();
        waitUntil("idle text done", () -> TextResources.getString(27).equals(ActiveStandbyConnection.getLastText()));
        waitUntil("MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof UploadApp));
        uploads(2);
    }

    @Test
    public void authFailureInBackgroundShowsNote() throws Exception {
        start(1);
        pad(1, 10);
        draft("Expired", new String[0], 1);
        phone.photoService("force=upload&status=401");
        press(uploadNow(), 3);
        LaunchTest.waitBackground();
        waitUntil("note 59", () -> TextResources.getString(59).equals(LCDUIUtils.getLastText()));
    }

    @Test(timeout = 120000)
    public void uploadLaunchGetsSetProperties() throws Exception {
        start(2);
        account.setStoragePath("http://127.0.0.1/photos/standin-user/");
        press(Screen.current(), 3);
        LaunchTest.waitBackground();
        LaunchClient launcher = LaunchTest.launcher(phone);
        assertEquals("OK", launcher.send("Upload", new String[] {"C:/predefgallery/predefphotos/photo1.jpg",
            "C:/predefgallery/predefphotos/photo2.jpg"}));
        press(Screen.waitFor(EntryForm.class, 20000), 35);
        note(105);
        assertEquals("name=SetProperties client_id=launcher private_uri= public_uri=http://127.0.0.1/photos/standin-user/",
            launcher.next());
        uploads(2);
        launcher.close();
    }
}
