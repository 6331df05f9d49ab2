package com.nokia.mid.appl.sa.upload.fgclient;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.SplashScreen;

/**
 * Starts the client.
 */
final class DisplayCheckThread extends Thread {

    /**
     * A delegated reference.
     */
    private final UploadControl owner;

    /**
     * Creates a new initializer thread.
     * 
     * @param owner
     *            should be UploadControl god object.
     */
    DisplayCheckThread(UploadControl owner) {
        super();
        this.owner = owner;
    }

    /**
     * Checks whether the splash screen is shown and passes its start time on;
     * -1 if it is not shown.
     */
    public final void run() {
        // initForegroundOf gets the current time only if the splash screen is still showing, and
        // -1 otherwise.
        Display disp = UploadControl.getBgHandler(owner).getDisplay();
        Displayable current = disp.getCurrent();

        long startTime = -1L;
        if (current != null && current instanceof SplashScreen) {
            startTime = System.currentTimeMillis();
        }

        UploadControl.initForegroundOf(owner, disp, startTime);
    }

}
