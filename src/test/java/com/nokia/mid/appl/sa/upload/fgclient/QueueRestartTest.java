package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * B5/B2: a queued draft survives a restart of the background MIDlet; queued again with
 * change_entry_state afterwards, it is uploaded with its stored title.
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
        int id = pendingEntry().getUploadId();
        phone.stopBackground();
        phone.startBackground();
        assertEquals("OK", ask("change_entry_state", id, 5));
        serviceHas("\"meta\":{\"title\":\"Kept\"");
    }
}
