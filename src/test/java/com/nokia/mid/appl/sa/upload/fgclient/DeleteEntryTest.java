package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.After;
import org.junit.Test;
import unnamed.UploadEntry;

/** F11/B2: delete in the pending list removes the entry and its files from the client and the background MIDlet. */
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
        harness.Screen.pressItem(item(pending(), 43), 43);
        long end = System.currentTimeMillis() + 10000;
        while (data.exists() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        assertFalse(data.exists());
        assertFalse(phone.file(entry.getBackupFilePath()).exists());
        assertEquals(0, queue().countEntries(account));
    }
}
