/*
 * Stand-in for the phone's Nokia LCDUI utilities (foreground/background control and visibility
 * callbacks). The emulator has no task switcher, so the stub:
 *  - keeps one display state, active by default; setDisplayActive() (test hook) changes it and calls
 *    the DisplayStateListener; setCurrentNoWaitForForeground() on an inactive display brings the
 *    MIDlet back: it shows the displayable, then reports displayActive from another thread;
 *  - setCurrent*(): Display.setCurrent(d), then on a separate thread waits until d.isShown() (at most
 *    ~2 s) and delivers hideNotify (previous displayable) and showNotify (d) to their listeners;
 *  - setVisibilityListener(d, l) on a displayable that is (or becomes) shown also delivers
 *    showNotify once, after a short delay (so a caller that registers and then waits is woken);
 *  - setCurrent(display, null, text) ("go to background") logs and makes the display inactive
 *    (displayInactive); the emulator keeps showing the last screen;
 *  - the text of setCurrent(display, d, text) (a note to the user) is logged and kept for tests.
 */
package com.nokia.mid.ui.lcdui;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class LCDUIUtils {
    private static final long SHOW_TIMEOUT_MS = 2000;
    private static final long REGISTER_GRACE_MS = 300;
    private static final long POLL_MS = 50;

    private static final Hashtable stateListeners = new Hashtable(); // Display -> DisplayStateListener
    private static final Hashtable registrations = new Hashtable(); // Displayable -> Registration
    private static boolean active = true;
    private static boolean background;
    private static Display lastDisplay;
    private static String lastText;

    private LCDUIUtils() {
    }

    /** One setVisibilityListener() call; shown = showNotify already delivered for it. */
    private static final class Registration {
        final VisibilityListener listener;
        boolean shown;

        Registration(VisibilityListener listener) {
            this.listener = listener;
        }
    }

    public static void setDisplayStateListener(Display display, DisplayStateListener listener) {
        if (display == null) {
            return;
        }
        remember(display);
        if (listener == null) {
            stateListeners.remove(display);
        } else {
            stateListeners.put(display, listener);
        }
    }

    public static synchronized boolean isDisplayActive(Display display) {
        return active;
    }

    public static void setCurrentNoWaitForForeground(Display display, Displayable displayable)
            throws ForegroundUnavailableException {
        if (!isDisplayActive(display)) {
            System.out.println("[LCDUIUtils] setCurrentNoWaitForForeground: to foreground");
            show(display, displayable);
            final Display d = display;
            new Thread(new Runnable() {
                public void run() {
                    setDisplayActive(d, true);
                }
            }, "LCDUIUtils-foreground").start();
            return;
        }
        show(display, displayable);
    }

    public static void setCurrent(Display display, Displayable displayable, String idleText) {
        if (displayable == null) {
            synchronized (LCDUIUtils.class) {
                background = true;
            }
            remember(display);
            System.out.println("[LCDUIUtils] to background, idle text=" + idleText);
            if (isDisplayActive(display)) {
                setDisplayActive(display, false);
            }
            return;
        }
        if (idleText != null) {
            System.out.println("[LCDUIUtils] setCurrent text=" + idleText);
            synchronized (LCDUIUtils.class) {
                lastText = idleText;
            }
        }
        show(display, displayable);
    }

    public static void setVisibilityListener(Displayable displayable, VisibilityListener listener) {
        if (displayable == null) {
            return;
        }
        if (listener == null) {
            registrations.remove(displayable);
            return;
        }
        final Registration reg = new Registration(listener);
        registrations.put(displayable, reg);
        final Displayable d = displayable;
        Thread t = new Thread(new Runnable() {
            public void run() {
                sleep(REGISTER_GRACE_MS);
                // Wait (while still registered) until d is shown, then notify once.
                while (registrations.get(d) == reg && !isShown(d)) {
                    sleep(POLL_MS * 2);
                }
                if (registrations.get(d) == reg) {
                    deliverShow(currentDisplay(), d);
                }
            }
        }, "LCDUIUtils-visibility");
        t.setDaemon(true);
        t.start();
    }

    /** Test hook: the MIDlet gains (true) or loses (false) the display. */
    public static void setDisplayActive(Display display, boolean isActive) {
        synchronized (LCDUIUtils.class) {
            active = isActive;
            if (isActive) {
                background = false;
            }
        }
        remember(display);
        System.out.println("[LCDUIUtils] display " + (isActive ? "active" : "inactive"));
        DisplayStateListener l = display == null ? null
                : (DisplayStateListener) stateListeners.get(display);
        if (l == null && stateListeners.size() == 1) {
            l = (DisplayStateListener) stateListeners.elements().nextElement();
        }
        if (l != null) {
            if (isActive) {
                l.displayActive(display);
            } else {
                l.displayInactive(display);
            }
        }
    }

    /** For tests: whether setCurrent(display, null, text) was the last request. */
    public static synchronized boolean isInBackground() {
        return background;
    }

    /** For tests: the last text given with a displayable to setCurrent(display, d, text). */
    public static synchronized String getLastText() {
        return lastText;
    }

    private static void show(final Display display, final Displayable displayable) {
        remember(display);
        final Displayable previous = display.getCurrent();
        synchronized (LCDUIUtils.class) {
            background = false;
        }
        if (previous != displayable) {
            Registration reg = (Registration) registrations.get(displayable);
            if (reg != null) {
                synchronized (reg) {
                    reg.shown = false;
                }
            }
        }
        display.setCurrent(displayable);
        Thread t = new Thread(new Runnable() {
            public void run() {
                long end = System.currentTimeMillis() + SHOW_TIMEOUT_MS;
                while (!isShown(displayable) && System.currentTimeMillis() < end) {
                    sleep(POLL_MS);
                }
                if (previous != null && previous != displayable) {
                    deliverHide(display, previous);
                }
                deliverShow(display, displayable);
            }
        }, "LCDUIUtils-setCurrent");
        t.setDaemon(true);
        t.start();
    }

    private static void deliverShow(Display display, Displayable d) {
        Registration reg = (Registration) registrations.get(d);
        if (reg == null) {
            return;
        }
        synchronized (reg) {
            if (reg.shown) {
                return;
            }
            reg.shown = true;
        }
        try {
            reg.listener.showNotify(display, d);
        } catch (Throwable e) {
            System.out.println("[LCDUIUtils] showNotify failed: " + e);
            e.printStackTrace();
        }
    }

    private static void deliverHide(Display display, Displayable d) {
        Registration reg = (Registration) registrations.get(d);
        if (reg == null) {
            return;
        }
        synchronized (reg) {
            reg.shown = false;
        }
        try {
            reg.listener.hideNotify(display, d);
        } catch (Throwable e) {
            System.out.println("[LCDUIUtils] hideNotify failed: " + e);
            e.printStackTrace();
        }
    }

    private static boolean isShown(Displayable d) {
        try {
            return d.isShown();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static synchronized void remember(Display display) {
        if (display != null) {
            lastDisplay = display;
        }
    }

    private static synchronized Display currentDisplay() {
        return lastDisplay;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // keep going
        }
    }
}
