/*
 * Stand-in for the phone's Nokia LCDUI utilities (foreground/background control and visibility
 * callbacks). The emulator has no task switcher, so the stub keeps one display state, active at first:
 * setCurrent(display, null, text) ("go to background") makes it inactive (the emulator keeps showing
 * the last screen) and setCurrentNoWaitForForeground() makes it active again, each calling the
 * DisplayStateListener. A displayable that has a VisibilityListener gets showNotify once it is shown
 * (through setCurrent*() or, after a short delay, on setVisibilityListener()). The text of
 * setCurrent(display, d, text) (a note to the user) is logged and kept for tests.
 */
package com.nokia.mid.ui.lcdui;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class LCDUIUtils {
    private static final Hashtable stateListeners = new Hashtable(); // Display -> DisplayStateListener
    private static final Hashtable visibilityListeners = new Hashtable(); // Displayable -> VisibilityListener
    private static boolean active = true;
    private static boolean background;
    private static Display lastDisplay;
    private static String lastText;

    private LCDUIUtils() {
    }

    public static void setDisplayStateListener(Display display, DisplayStateListener listener) {
        if (listener == null) {
            stateListeners.remove(display);
            return;
        }
        stateListeners.put(display, listener);
        synchronized (LCDUIUtils.class) {
            lastDisplay = display;
        }
    }

    public static synchronized boolean isDisplayActive(Display display) {
        return active;
    }

    public static void setCurrentNoWaitForForeground(final Display display, Displayable displayable)
            throws ForegroundUnavailableException {
        boolean wasActive = isDisplayActive(display);
        show(display, displayable);
        if (!wasActive) {
            System.out.println("[LCDUIUtils] setCurrentNoWaitForForeground: to foreground");
            new Thread(new Runnable() {
                public void run() {
                    setDisplayActive(display, true);
                }
            }, "LCDUIUtils-foreground").start();
        }
    }

    public static void setCurrent(Display display, Displayable displayable, String idleText) {
        if (displayable != null) {
            if (idleText != null) {
                System.out.println("[LCDUIUtils] setCurrent text=" + idleText);
                synchronized (LCDUIUtils.class) {
                    lastText = idleText;
                }
            }
            show(display, displayable);
            return;
        }
        synchronized (LCDUIUtils.class) {
            background = true;
        }
        System.out.println("[LCDUIUtils] to background, idle text=" + idleText);
        if (isDisplayActive(display)) {
            setDisplayActive(display, false);
        }
    }

    public static void setVisibilityListener(final Displayable displayable, final VisibilityListener listener) {
        if (displayable == null) {
            return;
        }
        if (listener == null) {
            visibilityListeners.remove(displayable);
            return;
        }
        visibilityListeners.put(displayable, listener);
        startDaemon("LCDUIUtils-visibility", new Runnable() {
            public void run() {
                sleep(300); // a caller that registers and then waits is woken
                while (visibilityListeners.get(displayable) == listener && !displayable.isShown()) {
                    sleep(100);
                }
                Display display;
                synchronized (LCDUIUtils.class) {
                    display = lastDisplay;
                }
                showNotify(display, displayable);
            }
        });
    }

    /** For tests: whether setCurrent(display, null, text) was the last request. */
    public static synchronized boolean isInBackground() {
        return background;
    }

    /** For tests: the last text given with a displayable to setCurrent(display, d, text). */
    public static synchronized String getLastText() {
        return lastText;
    }

    /** The MIDlet gains (true) or loses (false) the display. */
    private static void setDisplayActive(Display display, boolean isActive) {
        synchronized (LCDUIUtils.class) {
            active = isActive;
            if (isActive) {
                background = false;
            }
        }
        System.out.println("[LCDUIUtils] display " + (isActive ? "active" : "inactive"));
        DisplayStateListener l = (DisplayStateListener) stateListeners.get(display);
        if (l != null && isActive) {
            l.displayActive(display);
        } else if (l != null) {
            l.displayInactive(display);
        }
    }

    /** Display.setCurrent(d), then showNotify once d is shown (after at most ~2 s). */
    private static void show(final Display display, final Displayable displayable) {
        final boolean shownAlready = display.getCurrent() == displayable;
        synchronized (LCDUIUtils.class) {
            background = false;
        }
        display.setCurrent(displayable);
        if (shownAlready) {
            return;
        }
        startDaemon("LCDUIUtils-setCurrent", new Runnable() {
            public void run() {
                for (int i = 0; i < 40 && !displayable.isShown(); i++) {
                    sleep(50);
                }
                showNotify(display, displayable);
            }
        });
    }

    private static void showNotify(Display display, Displayable displayable) {
        VisibilityListener listener = (VisibilityListener) visibilityListeners.get(displayable);
        if (listener != null) {
            listener.showNotify(display, displayable);
        }
    }

    private static void startDaemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // keep going
        }
    }
}
