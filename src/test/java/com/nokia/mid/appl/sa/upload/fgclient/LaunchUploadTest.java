package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;

import harness.Screen;
import org.junit.After;
import org.junit.Test;
import standin.LaunchClient;
import unnamed.EntryForm;

/**
 * F14: a launcher that opened the client in Upload mode with two files gets SetProperties with the
 * account's public address after the upload, also when an upload ran before the client went to the
 * background.
 */
public class LaunchUploadTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        if (phone != null)
            phone.close();
    }

    @Test(timeout = 120000)
    public void uploadLaunchGetsSetProperties() throws Exception {
        start(2);
        account.setStoragePath("http://127.0.0.1/photos/standin-user/");
        // an upload before the trip to the background: its events must still arrive after the return
        draft("First", null, 1);
        phone.photoService("force=upload&status=hold");
        uploadNow();
        phone.photoService("release");
        note(105);
        // Exit as a user presses it: once the note has gone and its screen is back
        press(Screen.waitFor(unnamed.PhotoListForm.class, 10000), 3);
        LaunchTest.waitBackground();
        LaunchClient launcher = LaunchTest.launcher(phone);
        assertEquals("OK", launcher.send("Upload", new String[] {"C:/predefgallery/predefphotos/photo1.jpg",
            "C:/predefgallery/predefphotos/photo2.jpg"}));
        press(Screen.waitFor(EntryForm.class, 20000), 35);
        note(105);
        assertEquals("name=SetProperties client_id=launcher private_uri= public_uri=http://127.0.0.1/photos/standin-user/",
            launcher.next());
        uploads(3);
        launcher.close();
    }
}
