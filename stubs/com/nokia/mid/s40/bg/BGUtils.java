/*
 * Stand-in for the phone's Nokia background-MIDlet utilities. The emulator keeps the MIDlet running
 * anyway; the stub only logs the flag.
 */
package com.nokia.mid.s40.bg;

public final class BGUtils {
    private BGUtils() {
    }

    public static void setIEServerResident(boolean resident) {
        System.out.println("[BGUtils] setIEServerResident(" + resident + ")");
    }
}
