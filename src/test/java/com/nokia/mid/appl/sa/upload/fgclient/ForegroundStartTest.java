/*
 * Starts the background MIDlet before the client and waits up to twenty seconds for the first info
 * screen. It checks that the title is text 48, then issues the commands labelled with texts 47 and
 * 6.
 */
package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;

import harness.Phone;
import harness.Screen;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;
import unnamed.InfoForm;

/** F1/F2: the client connects to the background MIDlet and shows the first-run screen. */
public class ForegroundStartTest {
    @Test
    public void firstRunShowsWelcome() throws Exception {
        Phone phone = new Phone("fg");
        try {
            phone.startBackground();
            phone.startForeground();
            Displayable d = Screen.waitFor(InfoForm.class, 20000);
            assertEquals(TextResources.getString(48), d.getTitle());
            Screen.command(d, TextResources.getString(47));
            Screen.command(d, TextResources.getString(6));
        } finally {
            // The phone is closed even when an assertion fails.
            phone.close();
        }
    }
}
