/*
 * Stand-in for the phone's Nokia status-bar indicator. The emulator has no status bar: the stub
 * keeps the state and logs each change; icons are told apart by System.identityHashCode.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Image;

public class Indicator {
    private Image icon;
    private boolean active;

    public Indicator(int type, Image icon) {
        this.icon = icon;
        log("created type=" + type);
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
        log("setActive");
    }

    public synchronized boolean getActive() {
        return active;
    }

    public synchronized void setIcon(Image icon) {
        this.icon = icon;
        log("setIcon");
    }

    private void log(String what) {
        System.out.println("[Indicator] " + what + " active=" + active + " icon="
                + (icon == null ? "null" : Integer.toString(System.identityHashCode(icon))));
    }
}
