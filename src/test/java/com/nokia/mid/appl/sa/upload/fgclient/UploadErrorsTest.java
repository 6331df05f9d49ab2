package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import unnamed.UploadEntry;

/**
 * F10/B3 error paths: an entry without photos gets note 23 and is not sent; a dropped connection
 * (the host's HTTP stack retries a POST once) reports -2 with note 57 and keeps the entry; a 401
 * reports -1, which asks to log in again, and yes logs in again with a new token (F4).
 */
public class UploadErrorsTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void errorsAreReported() throws Exception {
        start(1);
        UploadEntry empty = new UploadEntry();
        empty.setName("Empty");
        java.lang.reflect.Method m = UploadControl.class.getDeclaredMethod("startUpload", UploadEntry.class);
        m.setAccessible(true);
        m.invoke(control(), empty);
        note(23);
        assertEquals(0, queue().size());

        draft("Dropped", null, 1);
        phone.photoService("force=upload&status=hold");
        phone.photoService("force=upload&status=drop&count=2");
        uploadNow();
        phone.photoService("release");
        note(57);
        assertEquals(0, pendingEntry().getState());
        assertTrue(phone.photoService(null).contains("\"uploads\":[]"));

        phone.photoService("force=upload&status=hold");
        phone.photoService("force=upload&status=401");
        uploadNow();
        phone.photoService("release");
        String old = account.getToken();
        harness.Screen.press(harness.Screen.alert(TextResources.getString(76), 30000), TextResources.getString(20));
        waitUntil("a new token", () -> phone.photoService(null).contains("\"token\":\"" + account.getToken() + "\"")
            && !old.equals(account.getToken()));
    }
}
