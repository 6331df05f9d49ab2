package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Screen;
import org.junit.After;
import org.junit.Test;

/**
 * F10/B2/B3: cancel on the progress screen (39, confirmed with 51) right after "upload now" stops
 * the upload: the entry is back in the pending list as a draft, and the service holds at most the
 * part of the first photo sent before the cancel, with no metadata, then or later.
 */
public class CancelUploadTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void cancelStopsUploadAndReportsItCancelled() throws Exception {
        start(2);
        pad(2, 20);
        long size = phone.file(PHOTOS + "photo1.jpg").length();
        draft("Stopped", null, 2);
        press(uploadNow(), 39);
        note(58);
        press(Screen.current(), 51);
        note(83);
        Thread.sleep(3000);
        assertEquals(0, pendingEntry().getState());
        String state = phone.photoService(null);
        assertFalse(state, state.contains("\"meta\":{"));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"length\":(\\d+)").matcher(state);
        for (int n = 0; m.find(); n++)
            assertTrue(state, n == 0 && Long.parseLong(m.group(1)) < size);
    }
}
