package com.nokia.mid.appl.sa.upload.fgclient;

import com.nokia.mid.ui.lcdui.LCDUIUtils;
import org.junit.After;
import org.junit.Test;

/**
 * F15: an authorisation failure (401) of an upload while the client is in the background shows its note.
 */
public class BackgroundAuthFailureTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        if (phone != null)
            phone.close();
    }

    @Test
    public void authFailureInBackgroundShowsNote() throws Exception {
        start(1);
        draft("Expired", new String[0], 1);
        phone.photoService("force=upload&status=hold");
        phone.photoService("force=upload&status=401");
        press(uploadNow(), 3);
        LaunchTest.waitBackground();
        phone.photoService("release");
        waitUntil("note 59", () -> TextResources.getString(59).equals(LCDUIUtils.getLastText()));
    }
}
