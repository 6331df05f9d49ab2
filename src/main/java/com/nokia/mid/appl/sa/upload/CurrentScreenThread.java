/*
 * Starts the foreground part of an UploadControl on its own thread. It reads the background
 * handler's Display and passes initForeground a start time, which is taken now only while a
 * SplashScreen is current and is -1 otherwise.
 */
package com.nokia.mid.appl.sa.upload;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.SplashScreen;

final class CurrentScreenThread extends Thread
{

    private final UploadControl owner;

    CurrentScreenThread(UploadControl owner) {
        this.owner = owner;
    }

    public final void run()
    {
        Display display = this.owner.bgHandler.getDisplay();
        Displayable target = display.getCurrent();
        long startTime = -1L;

        if (target != null && target instanceof SplashScreen)
        {
            startTime = System.currentTimeMillis();
        }

        this.owner.initForeground(display, startTime);
    }
}
