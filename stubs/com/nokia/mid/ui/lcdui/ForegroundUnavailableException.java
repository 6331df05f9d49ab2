/*
 * Stand-in for the phone's Nokia exception thrown when a MIDlet cannot take the foreground
 * (checked: DisplayController catches it). Thrown by LCDUIUtils when the display state is inactive.
 */
package com.nokia.mid.ui.lcdui;

public class ForegroundUnavailableException extends Exception {
    public ForegroundUnavailableException() {
        super();
    }

    public ForegroundUnavailableException(String message) {
        super(message);
    }
}
