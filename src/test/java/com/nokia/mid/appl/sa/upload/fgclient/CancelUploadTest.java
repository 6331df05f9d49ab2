package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import harness.Screen;
import org.junit.After;
import org.junit.Test;

/**
 * F10/B2/B3: cancel on the progress screen (39, confirmed with 51) while the service holds the
 * first photo's post stops the upload: the entry is back in the pending list as a draft, and once
 * the post is let through the service gets no metadata and no second photo.
 */
public class CancelUploadTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void cancelStopsUploadAndReportsItCancelled() throws Exception {
        start(2);
        phone.photoService("force=upload&status=hold");
        draft("Stopped", null, 2);
        press(uploadNow(), 39);
        note(58);
        serviceHas("\"held\":1");
        press(Screen.current(), 51);
        note(83);
        phone.photoService("release");
        Thread.sleep(3000);
        assertEquals(0, pendingEntry().getState());
        String state = phone.photoService(null);
        assertFalse(state, state.contains("\"meta\":{"));
        assertFalse(state, state.contains("photo2.jpg"));
    }
}
