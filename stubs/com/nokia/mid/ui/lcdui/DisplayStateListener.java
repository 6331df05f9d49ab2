/*
 * Stand-in for the phone's Nokia display-state callback (the MIDlet gains/loses the display).
 * Driven by LCDUIUtils.setDisplayActive in the stub.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;

public interface DisplayStateListener {
    void displayActive(Display d);

    void displayInactive(Display d);
}
