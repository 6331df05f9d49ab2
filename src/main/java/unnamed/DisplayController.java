/*
 * Connects the device display to a Control: it listens for display state changes, forwards
 * activation and deactivation to the Control, and shows a splash screen whose image is loaded when
 * the display next becomes active. waitForShow and showNotify form a blocking handshake on a
 * shared lock and flag, so a caller can wait until a given Displayable is actually shown.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.Control;
import com.nokia.mid.ui.lcdui.DisplayStateListener;
import com.nokia.mid.ui.lcdui.ForegroundUnavailableException;
import com.nokia.mid.ui.lcdui.LCDUIUtils;
import com.nokia.mid.ui.lcdui.VisibilityListener;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DisplayController implements DisplayStateListener, VisibilityListener {
    private Display display;
    private Control control;
    private SplashScreen splashScreen;
    private Object lock;
    private boolean shown;

    public DisplayController(Display display, Control control) {
        this.display = display;
        this.control = control;
        this.lock = new Object();
        // Registered here and removed only by releaseDisplayListener.
        LCDUIUtils.setDisplayStateListener(this.display, this);
    }

    public final void releaseDisplayListener() {
        LCDUIUtils.setDisplayStateListener(this.display, (DisplayStateListener) null);
    }

    public final void displaySplashScreen() {
        this.splashScreen = new SplashScreen(false);
        if (!this.displayNoWait(this.splashScreen)) {
            Log.info("[Control.displaySplashScreen] failed to bring to foreground");
        }
    }

    /**
     * Returns false instead of throwing when the foreground cannot be taken, so
     * displaySplashScreen only logs the failure.
     */
    private boolean displayNoWait(Displayable displayable) {

        try {
            LCDUIUtils.setCurrentNoWaitForForeground(this.display, displayable);
        } catch (ForegroundUnavailableException e) {
            Log.info("[BackgroundHandler.displayNoWait] fg not available", e);
            return false;
        }
        return true;
    }

    public final boolean isDisplayActive() {
        return LCDUIUtils.isDisplayActive(this.display);
    }

    public final Display getDisplay() {
        return this.display;
    }

    public final void enterBackgroundMode() {
        Log.info("[BackgroundHandler.enterBackgroundMode] called");
        LCDUIUtils.setCurrent(this.display, null, null);
    }

    public final void displayActive(Display activeDisplay) {
        // The splash loads its image on the first activation after displaySplashScreen and is then
        // dropped, so later activations skip it; the new Display replaces the stored one before
        // Control is told.
        if (this.splashScreen != null) {
            this.splashScreen.loadImage();
            this.splashScreen = null;
        }

        this.display = activeDisplay;
        this.control.displayActive();
    }

    public final void displayInactive(Display inactiveDisplay) {
        this.control.displayInactive();
        // Dropping the splash here means a deactivation before activation cancels its image load.
        this.splashScreen = null;
    }

    public final void showNotify(Display current, Displayable displayable) {
        synchronized (this.lock) {
            this.shown = true;
            this.lock.notifyAll();
        }

        // The listener is removed after one notification, so each waitForShow registers it again.
        LCDUIUtils.setVisibilityListener(displayable, null);
    }

    public final void hideNotify(Display current, Displayable displayable) {
    }

    public final void waitForShow(Displayable displayable) {
        LCDUIUtils.setVisibilityListener(displayable, this);
        synchronized (this.lock) {
            try {
                // The loop guards against spurious wakeups and skips waiting when showNotify
                // already ran; the flag is reset even after an interrupt, so the next call waits
                // again.
                while (!this.shown) {
                    this.lock.wait();
                }
            } catch (InterruptedException e) {
            }
            this.shown = false;

        }
    }

    public final void showMessage(String message) {
        Form form = new Form("");
        LCDUIUtils.setCurrent(this.display, form, message);
    }
}
