/*
 * Stand-in for the phone's Nokia per-Displayable visibility callback. Delivered by LCDUIUtils.
 */
package com.nokia.mid.ui.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public interface VisibilityListener {
    void showNotify(Display d, Displayable displayable);

    void hideNotify(Display d, Displayable displayable);
}
