package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;
import unnamed.UploadEntry;

/**
 * F11/B2: the pending list opens a draft in the entry editor; delete removes the entry and its files
 * from the client and the background MIDlet; an upload that ends while the list shows takes only its
 * own row away.
 */
public class DeleteEntryTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void deleteRemovesEntryAndFiles() throws Exception {
        start(1);
        draft("Gone", null, 1);
        UploadEntry entry = pendingEntry();
        File data = phone.file(entry.getDataFilePath());
        assertTrue(data.exists());
        // Open (44) shows the draft in the entry editor; back (48) returns to the pending list.
        harness.Screen.pressItem(item(pending(), 44), 44);
        unnamed.EntryForm form = (unnamed.EntryForm) harness.Screen.waitFor(unnamed.EntryForm.class, 5000);
        boolean shown = false;
        for (int i = 0; i < form.size(); i++)
            shown |= form.get(i) instanceof javax.microedition.lcdui.TextField
                && "Gone".equals(((javax.microedition.lcdui.TextField) form.get(i)).getString());
        assertTrue(shown);
        press(form, 48);
        unnamed.PhotoListForm list = (unnamed.PhotoListForm) harness.Screen.waitFor(unnamed.PhotoListForm.class, 5000);
        harness.Screen.pressItem(item(list, 43), 43);
        long end = System.currentTimeMillis() + 10000;
        while (data.exists() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertFalse(data.exists());
        assertFalse(phone.file(entry.getBackupFilePath()).exists());
        assertEquals(0, queue().countEntries(account));

        draft("Stay", null, 1);
        draft("Sent", null, 1);
        press(list, 1);
        harness.Screen.waitFor(unnamed.InfoForm.class, 5000);
        list = pending();
        phone.photoService("force=upload&status=hold");
        harness.Screen.pressItem(row(list, "Sent"), 53);
        press(harness.Screen.waitFor(unnamed.UploadListScreen.class, 10000), 40);
        list = (unnamed.PhotoListForm) harness.Screen.waitFor(unnamed.PhotoListForm.class, 5000);
        phone.photoService("release");
        waitUntil("upload ends", () -> queue().countEntries(account) == 1);
        harness.Screen.idle();
        // The other draft keeps "upload now" (53).
        assertEquals(row(list, "Stay"), item(list, 53));
    }

    static javax.microedition.lcdui.Item row(javax.microedition.lcdui.Form list, String title) {
        for (int i = 0; i < list.size(); i++)
            if (title.equals(((unnamed.ResultItem) list.get(i)).getRecord().getName()))
                return list.get(i);
        throw new AssertionError("no row " + title);
    }
}
