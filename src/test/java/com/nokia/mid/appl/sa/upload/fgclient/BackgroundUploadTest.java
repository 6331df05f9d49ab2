package com.nokia.mid.appl.sa.upload.fgclient;

import com.nokia.mid.appl.sa.io.activestandby.ActiveStandbyConnection;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * F15: the client goes to the background while an entry uploads; the idle screen shows its progress
 * and ExitWhenFinished ends the MIDlet after the last upload.
 */
public class BackgroundUploadTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        if (phone != null)
            phone.close();
    }

    @Test
    public void backgroundUploadShowsProgressAndExitsWhenFinished() throws Exception {
        start(2, "ExitWhenFinished: true");
        draft("Away", new String[0], 2);
        phone.photoService("force=upload&status=hold");
        press(uploadNow(), 3);
        LaunchTest.waitBackground();
        ActiveStandbyConnection.activate();
        waitUntil("idle text uploading", () -> uploading(ActiveStandbyConnection.getLastText()));
        phone.photoService("release");
        waitUntil("MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof UploadApp));
        uploads(2);
    }

    /** Text 30 with a percent from 0 to 95, as the idle screen shows an entry that uploads. */
    static boolean uploading(String text) {
        for (int percent = 0; percent <= 95; percent++)
            if (unnamed.DataFile.replaceTokens(new String[] {"%U", Integer.toString(percent)}, TextResources.getString(30)).equals(text))
                return true;
        return false;
    }
}
