/*
 * Sets the account's image size to 320 by 240, saves a one-photo draft and sends it. It then waits
 * until the service state shows the title's metadata, a JPEG content type and exactly those
 * dimensions.
 */
package com.nokia.mid.appl.sa.upload.fgclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** F12/B3: with an account image size set, the photo service receives a JPEG of that size. */
public class ImageSizeTest extends Uploads {
    @After
    public void tearDown() throws Exception {
        phone.close();
    }

    @Test
    public void photoIsScaledFirst() throws Exception {
        start(1);
        account.setImageWidth(320);
        account.setImageHeight(240);
        draft("Small", null, 1);
        // The held post keeps a fast upload from ending before uploadNow finds the progress
        // screen.
        phone.photoService("force=upload&status=hold");
        uploadNow();
        phone.photoService("release");
        String state = serviceHas("\"meta\":{\"title\":\"Small\"");
        assertTrue(state, state.contains("\"contentType\":\"image/jpeg\""));
        assertTrue(state, state.contains("\"width\":320,\"height\":240"));
    }
}
