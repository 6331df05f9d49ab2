package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;

import harness.Screen;
import org.junit.After;
import org.junit.Test;
import unnamed.UploadForm;

/**
 * B5/B2: a queued draft survives a restart of the background MIDlet while the client is in the
 * background; back on screen, the client sends it with "upload now" and it is uploaded with its
 * stored title.
 */
public class QueueRestartTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void queueSurvivesRestart() throws Exception {
        start(1);
        draft("Kept", new String[] {"restart"}, 1);
        press(Screen.current(), 3);
        LaunchTest.waitBackground();
        phone.stopBackground();
        phone.startBackground();
        assertEquals("OK", LaunchTest.launcher(phone).send("StandAlone", new String[0]));
        Screen.waitFor(UploadForm.class, 20000);
        phone.photoService("force=upload&status=hold");
        uploadNow();
        phone.photoService("release");
        serviceHas("\"meta\":{\"title\":\"Kept\"");
    }
}
