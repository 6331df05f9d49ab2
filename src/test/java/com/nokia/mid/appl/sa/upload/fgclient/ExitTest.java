/*
 * Starts both MIDlets with logging enabled through the JAD line and presses exit (text 6) on the
 * first info screen. It then polls the memory card root for up to ten seconds until a log file
 * whose name starts with BGSA_upload contains "handle UI closed".
 */
package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertTrue;

import harness.Phone;
import harness.Screen;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;
import unnamed.InfoForm;

/**
 * F16/F17: exit tells the background server that the UI closed; with logfile enabled both
 * MIDlets log to a file on the memory card.
 */
public class ExitTest {
    @Test
    public void exitSendsUiClosed() throws Exception {
        Phone phone = new Phone("exit");
        try {
            phone.jad("logfile: enabled");
            phone.startBackground();
            phone.startForeground();
            Displayable d = Screen.waitFor(InfoForm.class, 20000);
            Screen.press(d, TextResources.getString(6));
            File card = phone.file("file:///E:/");
            long end = System.currentTimeMillis() + 10000;
            String bgLog = "";
            // Each pass rereads every matching file in full, so bgLog holds the latest contents;
            // the loop ends on the text or at the deadline.
            while (!bgLog.contains("handle UI closed") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                for (File f : card.listFiles())
                    if (f.getName().startsWith("BGSA_upload"))
                        bgLog = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            }
            assertTrue(bgLog, bgLog.contains("handle UI closed"));
            // At least two files on the card means both MIDlets wrote a log.
            assertTrue(new File(card.getPath()).list().length >= 2);
        } finally {
            phone.close();
        }
    }
}
