/*
 * Stand-in for the phone's Nokia exception that LCDUIUtils.setCurrentNoWaitForForeground declares
 * for a MIDlet that cannot take the foreground (checked: DisplayController catches it). The
 * emulator can always bring the MIDlet to the foreground, so nothing here throws it.
 */
package com.nokia.mid.ui.lcdui;

public class ForegroundUnavailableException extends Exception {
}
