package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * F10/F11/B2/B3: a draft with title, description, two tags (markup characters as typed) and two
 * photos is sent from the pending list; the background MIDlet posts both photos and their metadata,
 * the progress screen runs to the done note (105), and the pending list is empty again.
 */
public class UploadTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void entryIsUploadedWithMetadata() throws Exception {
        start(2);
        draft("Fish & Chips <2>", new String[] {"sea", "R&B"}, 2);
        phone.photoService("force=upload&status=hold");
        uploadNow();
        phone.photoService("release");
        note(105);
        String meta = "\"meta\":{\"title\":\"Fish & Chips <2>\",\"summary\":\"about Fish & Chips <2>\",\"tags\":[\"sea\",\"R&B\"]";
        String state = serviceHas(meta);
        for (long end = System.currentTimeMillis() + 10000; (state.split(java.util.regex.Pattern.quote(meta), -1).length < 3
                || queue().countEntries(account) > 0) && System.currentTimeMillis() < end; Thread.sleep(100))
            state = phone.photoService(null);
        for (int i = 1; i <= 2; i++)
            assertTrue(state, state.contains("\"slug\":\"photo" + i + ".jpg\",\"contentType\":\"image/jpeg\""));
        assertEquals(state, 3, state.split(java.util.regex.Pattern.quote(meta), -1).length);
        assertEquals(0, queue().countEntries(account));
        javax.microedition.lcdui.Form list = (javax.microedition.lcdui.Form) harness.Screen.waitFor(unnamed.PhotoListForm.class, 10000);
        assertEquals(TextResources.getString(67), ((javax.microedition.lcdui.StringItem) list.get(0)).getText());
    }
}
