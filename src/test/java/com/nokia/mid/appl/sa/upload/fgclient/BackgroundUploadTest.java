package com.nokia.mid.appl.sa.upload.fgclient;

import com.nokia.mid.appl.sa.io.activestandby.ActiveStandbyConnection;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * F15: the client goes to the background while an entry uploads; the idle screen shows it done and
 * ExitWhenFinished ends the MIDlet after the last upload.
 */
public class BackgroundUploadTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        if (phone != null)
            phone.close();
    }

    @Test
    public void backgroundUploadShowsDoneAndExitsWhenFinished() throws Exception {
        start(2, "ExitWhenFinished: true");
        draft("Away", new String[0], 2);
        phone.photoService("force=upload&status=hold");
        press(uploadNow(), 3);
        LaunchTest.waitBackground();
        phone.photoService("release");
        ActiveStandbyConnection.activate();
        waitUntil("idle text done", () -> TextResources.getString(27).equals(ActiveStandbyConnection.getLastText()));
        waitUntil("MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof UploadApp));
        uploads(2);
    }
}
