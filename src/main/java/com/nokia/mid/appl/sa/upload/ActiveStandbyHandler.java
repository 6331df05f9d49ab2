/*
 * Shows upload progress on the phone's standby screen through an ActiveStandbyConnection, which
 * the constructor opens and registers with the MIDlet name and this object as listener. Each
 * activated callback starts a worker thread running run(). run() waits on lock and, whenever
 * updatePending is set, turns pendingUpdate into text plus an optional PNG icon and sends it
 * through sendNotification. onProgress is the writer side: it picks the entry to show, sets the
 * flag and notifies lock. deactivated and stop clear active and notify lock, which ends the worker
 * loop.
 */
package com.nokia.mid.appl.sa.upload;

import com.nokia.mid.appl.sa.io.activestandby.ActiveStandbyConnection;
import com.nokia.mid.appl.sa.io.activestandby.ActiveStandbyListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.ProgressListener;
import unnamed.Settings;
import unnamed.UploadEntry;
import unnamed.Log;

/**
 * Class to handle Active Standby events.
 */
public class ActiveStandbyHandler implements ProgressListener, ActiveStandbyListener, Runnable {

    /**
     * Null when opening or registering failed; run then skips sending, and stop closes and clears
     * it.
     */
    private ActiveStandbyConnection connection;

    private UploadControl controller;

    /**
     * True from activated until deactivate; the worker loop in run continues only while it is set.
     */
    private boolean active;

    /**
     * Entry shown on the next pass, or null for the default text; written by the caller of
     * onProgress and read by the worker thread.
     */
    private UploadEntry pendingUpdate;

    private Object lock = new Object();

    private byte[] idleIcon;

    /**
     * Set by onProgress and activated and cleared by run before it sends, so an update that
     * arrives during a send causes one more pass.
     */
    private boolean updatePending;

    private static Class cachedClass;

    public ActiveStandbyHandler(UploadControl controller) {
        this.controller = controller;
        active = false;
        // A failed open leaves connection null rather than throwing, so the handler still works,
        // only without output.
        connection = openConnection(this);
    }

    /**
     * deactivate wakes a worker blocked in lock.wait() so that run can see active is false and
     * return.
     */
    public final void stop() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        if (active) {
            deactivate();
        }
    }

    private final void deactivate() {
        Log.debug("[ActiveStandbyHandler.deactivate]");
        // active is cleared before the notify, so the woken worker fails its loop test and ends.
        active = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private static ActiveStandbyConnection openConnection(ActiveStandbyListener listener) {
        try {
            ActiveStandbyConnection activestandbyConn = ActiveStandbyConnection.open("Nokia-UploadRef1");
            Log.debug("[ActiveStandbyHandler.openASC] got ASC");
            // Any exception from open or register is caught below and yields null.
            activestandbyConn.register(Settings.getAppProperty("MIDlet-Name"), false, listener);
            Log.debug("[ActiveStandbyHandler.openASC] registered, name", Settings.getAppProperty("MIDlet-Name"));
            return activestandbyConn;
        } catch (Exception e) {
            Log.debug("[Control.openLocaleListener] error opening", e);
            return null;
        }
    }

    /** Reads the default item icon for this MIDlet. */
    private static final byte[] loadIdleImage() {
        InputStream in = null;
        try {
            // classForName throws NoClassDefFoundError, an Error that the catch (Exception) below
            // does not handle.
            Class clz = (cachedClass!=null ? cachedClass : ( cachedClass=classForName("com.nokia.mid.appl.sa.upload.ActiveStandbyHandler") ) );
            in = clz.getResourceAsStream("/active_idle.png");
            ByteArrayOutputStream bOut = new ByteArrayOutputStream(1024);
            byte[] buf = new byte[256];
            int numbytes = 0;
            // A missing resource leaves in null, so read throws, the catch returns null, and the
            // icon is then sent without an image.
            while ((numbytes = in.read(buf)) != -1) {
                bOut.write(buf, 0, numbytes);
            }
            return bOut.toByteArray();
        } catch (Exception e) {
            Log.error("[ActiveStandbyHandler.loadImageFile] failed", e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Updates the object.
     *
     * @param event type of the update event
     * @param code progress code
     * @param currUpl the current upload
     */
    public final void onProgress(byte event, byte code, UploadEntry currUpl) {
        // Event 1 with state -5, 0 or 5 clears the entry so the default text shows, and other
        // states keep it; event 3 always keeps it; event 2 returns without waking the worker; any
        // other event leaves pendingUpdate as it was but still wakes the worker.
        switch (event) {
            case 1:
                switch (currUpl.getState()) {
                    case -5:
                    case 0:
                    case 5:
                        pendingUpdate = null;
                        break;
                    default:
                        pendingUpdate = currUpl;
                        break;
                }
                break;
            case 2:
                // these events need no update
                return;
            case 3:
                pendingUpdate = currUpl;
                break;
            default:
                break;
        }
        // Setting the flag and notifying under lock pairs with the check-then-wait in run, so the
        // wake-up cannot fall between that check and wait().
        synchronized (lock) {
            updatePending = true;
            lock.notifyAll();
        }
    }

    /**
     * The size and dimensions are only logged. updatePending makes the new thread send content on
     * its first pass, and clearing idleIcon makes it load the icon again.
     */
    public final void activated(int size, int width, int height) {
        Log.debug("[ActiveStandbyHandler.activated] " + size + "," + width + "x" + height);
        idleIcon = null;
        active = true;
        updatePending = true;
        new Thread(this).start();
    }

    public final void deactivated() {
        idleIcon = null;
        deactivate();
    }

    public final void keySelected(int key) {
        Log.debug("[ActiveStandbyHandler.keySelected] key=" + key);
        // Only key 1 has an action; other keys are logged and ignored.
        switch (key) {
            case 1:
                controller.bringToForeground();
                break;
        }
    }

    public void run() {
        Log.debug("[ActiveStandbyHandler.run] started");
        // -1 stands for no previous state, so the first entry in state 10 is always sent.
        int prevUplState = -1;
        while (active) {
            if (updatePending) {
                // The entry is read before the flag is cleared, so a later onProgress sets the
                // flag again and gets its own pass.
                UploadEntry uploadInfo = pendingUpdate;
                updatePending = false;
                if (connection != null) {
                    if (idleIcon == null) {
                        idleIcon = loadIdleImage();
                    }
                    try {
                        int uplState = -1;
                        if (uploadInfo == null) {
                            sendNotification(null, null);
                            uplState = -1;
                        } else {
                            int currPrg = pendingUpdate.getProgress();
                            uplState = pendingUpdate.getState();
                            // State -10 shows message 8, sleeps five seconds on this thread, then
                            // restores the default text; updates arriving meanwhile only set the
                            // flag and are handled on the next pass.
                            if (uplState == -10) {
                                // show the message for five seconds, then return to the default text
                                sendNotification(null, Messages.getString(8));
                                try {
                                    Thread.sleep(5000);
                                } catch (InterruptedException ie) {
                                }
                                sendNotification(null, null);
                            } else if ( prevUplState != 10 || (uplState != prevUplState || (currPrg % 5 == 0) ))  {
                                // while state 10 repeats, refresh only on every fifth progress step
                                sendNotification(uploadInfo, null);
                            }
                        }
                        // Example: previous 10, now 10 at progress 23, nothing is sent; at 25 it
                        // is sent; a change from 9 to 10 is always sent.
                        prevUplState = uplState;
                    } catch (Exception e) {
                        Log.debug("[ActiveStandbyHandler.run] error updating content", e);
                    }
                }
            }
            synchronized (lock) {
                // The wait happens only while nothing is pending and the handler is active; an
                // interrupt just goes round the loop again.
                if (!updatePending && active) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ie) {
                    }
                }
            }
        }
        Log.debug("[ActiveStandbyHandler.run] end");
    }

    /**
     * Sends a notification to Active Standby.
     */
    private final void sendNotification(UploadEntry uploadInfo, String preString) {
        // preString wins; otherwise state 9 uses template 10 and state 10 uses template 11, with
        // the progress value paired with "%U"; other states or a null entry use message 9.
        String text = null;
        if (preString == null) {
            // preString was not specified, use current transaction
            if (uploadInfo != null) {
                switch (uploadInfo.getState()) {
                    case 9:
                        text = DateTools.fillTemplate(
                                                 new String[]{"%U", Integer.toString(uploadInfo.getProgress())},
                                                 Messages.getString(10));
                        break;
                    case 10:
                        text = DateTools.fillTemplate(
                                                 new String[]{"%U", Integer.toString(uploadInfo.getProgress())},
                                                 Messages.getString(11));
                        break;
                    default:
                        text = Messages.getString(9);
                        break;
                }
            } else {
                text = Messages.getString(9);
            }
        } else {
            text = preString;
        }

        // Without a loaded icon, the image and its MIME type are both passed as null.
        if (idleIcon == null) {
            connection.setContent(Settings.getAppProperty("MIDlet-Name"), false, null, null, text);
        } else {
            connection.setContent(Settings.getAppProperty("MIDlet-Name"), false, idleIcon, "image/png", text);
        }
    }
/**
     * Resolves a class by name.
     *
     * @param className name of the class that was not supposed to be missing
     * @return <code>Class</code> resolved
     * @throws NoClassDefFoundError thrown if class is absent
     */
    private static Class classForName(String className) {
        try {
            // Wraps the checked ClassNotFoundException in an unchecked Error, so callers need no
            // throws clause.
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
}
