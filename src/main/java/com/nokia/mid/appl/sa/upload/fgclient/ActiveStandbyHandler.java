/*
 * Drives the platform active standby (idle screen) view for the uploader. The constructor opens
 * and registers a connection with this object as listener. When the platform calls activated, a
 * worker thread runs run, which keeps pushing a progress text and an optional PNG to the
 * connection while active is true. handle stores the latest UploadEntry and wakes the worker
 * through lock. deactivated and release clear active and notify the worker so its loop ends.
 * currentStatus, contentPending, active and image are read by the worker outside the lock; lock
 * only carries the wait/notify handshake.
 */
package com.nokia.mid.appl.sa.upload.fgclient;

import com.nokia.mid.appl.sa.io.activestandby.ActiveStandbyConnection;
import com.nokia.mid.appl.sa.io.activestandby.ActiveStandbyListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import unnamed.DataFile;
import unnamed.EventCallback;
import unnamed.Log;
import unnamed.SettingsStore;
import unnamed.UploadEntry;

/**
 * Provides a Active Standby Connection client side listener that modifies the
 * active standby view depending on current action performed on the Flicker
 * Uploader and sends it to the connection.
 */
public class ActiveStandbyHandler implements ActiveStandbyListener, EventCallback, Runnable {

    /**
     * Null when openConnection failed or after release; while it is null the worker skips every
     * rendering pass.
     */
    private ActiveStandbyConnection connection;

    /**
     * Used only by keySelected to bring the application to the foreground.
     */
    private UploadControl owner;

    /**
     * Loop condition of the worker thread: set in activated, cleared in deactivate.
     */
    private boolean active;
    
    /**
     * Entry to display; null selects the idle text. handle writes it and the worker reads it.
     */
    private UploadEntry currentStatus;

    private Object lock = new Object();

    /**
     * Image shown in the active standby view.
     */
    private byte[] image;
    
    /**
     * Set by handle and activated, and cleared by the worker before it renders. The worker waits
     * only while this is false.
     */
    private boolean contentPending;    

    /**
     * Cached class used for loading the image resource.
     */
    private static Class handlerClass;

    /**
     * Constructor.
     * 
     * @param owner
     */
    public ActiveStandbyHandler(UploadControl owner) {
        this.owner = owner;
        active = false;
        // May leave connection null; the handler still receives events, but nothing is shown.
        connection = openConnection(this);
    }


    /**
     * Closes the connection before stopping the worker, so a pass that is still running finds
     * connection null and skips rendering.
     */
    public final void release() {
        if (connection != null) {
            connection.close();
            connection = null;
        }

        if (active) {
            deactivate();
        }
    }

    /**
     * Stops the update thread.
     */
    private final void deactivate() {
        Log.debug("[ActiveStandbyHandler.deactivate]"); //$NON-NLS-1$

        active = false;

        // Wakes the worker from lock.wait so it rechecks active and leaves its loop.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Opens the active standby connection.
     * 
     * @param listener
     *            client listener
     * @return initialized connection
     */
    private static ActiveStandbyConnection openConnection(
        ActiveStandbyListener listener) {
        try {
            ActiveStandbyConnection connection =
                    ActiveStandbyConnection
                            .open("Nokia-UploadRef1");
            Log.debug("[ActiveStandbyHandler.openASC] got ASC"); //$NON-NLS-1$
            // An exception here, as well as from open, is caught below, so a registration failure
            // also yields null.
            connection.register(
                SettingsStore.getAppProperty("MIDlet-Name"), false,
                listener);
            Log.debug("[ActiveStandbyHandler.openASC] registered, name", //$NON-NLS-1$
                SettingsStore.getAppProperty("MIDlet-Name"));
            return connection;
        } catch (Exception e) {
            Log.debug("[Control.openLocaleListener] error opening", e); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Reads the /active_idle.png resource into a byte array in 256-byte chunks. Any exception is
     * logged and returns null, including a missing resource: getResourceAsStream then returns null
     * and read throws.
     */
    private static final byte[] loadImageFile() {

        InputStream input = null;
        
        try {
            // handlerClass is resolved once through loadClass and then reused.
            input =
                    (handlerClass == null ? (handlerClass =
                            loadClass("com.nokia.mid.appl.sa.upload.fgclient.ActiveStandbyHandler")) //$NON-NLS-1$
                            : handlerClass).getResourceAsStream("/active_idle.png");
                            
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
            byte[] bytes = new byte[256];
            int count;
            while ((count = input.read(bytes)) != -1)
            {
                outputStream.write(bytes, 0, count);
            }
            return outputStream.toByteArray();
        } catch (Exception e) {
            Log.error("[ActiveStandbyHandler.loadImageFile] failed", e);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
    }

    
    /**
     * For event 1, states -5, 0 and 5 clear the status so the idle text is shown, and any other
     * state keeps the entry. Event 2 returns without waking the worker. Event 3 always stores the
     * entry. Any other event wakes the worker with the status unchanged.
     */
    public final void handle(byte event, byte result, UploadEntry data) {

        switch (event) {
            case 1:
                switch (data.getState()) {
                    case -5:
                    case 0:
                    case 5:
                        currentStatus = null;
                        break;

                    case 9:
                        currentStatus = data;
                        break;

                    default:
                        currentStatus = data;
                        break;
                }
                break;

            case 2:
                return;

            case 3:
                currentStatus = data;
                break;

            default:
                break;
        }
        
        // The flag is set under the same lock the worker checks before waiting, so an update
        // cannot slip in between its check and its wait.
        synchronized (lock) {
            contentPending = true;
            lock.notifyAll();
        }
    }

    public final void finish() {
    }


    public final void activated(int layoutWidth, int width, int height) {
        Log.debug("[ActiveStandbyHandler.activated] " //$NON-NLS-1$
                + layoutWidth + "," + width + "x" + height); //$NON-NLS-1$ //$NON-NLS-2$

        // Clears the image so the next pass reloads it.
        image = null;

        active = true;
        
        contentPending = true;
        
        // Each activation starts its own worker thread.
        new Thread(this).start();
    }


    public final void deactivated() {
        image = null;
        deactivate();
    }


    public final void keySelected(int keyCode) {
        Log.debug("[ActiveStandbyHandler.keySelected] key=" + keyCode); //$NON-NLS-1$
        // Only key code 1 reacts; other keys are just logged.
        if (keyCode == 1) {
            owner.bringToForeground();
        }
    }

    public void run() {

        Log.debug("[ActiveStandbyHandler.run] started"); //$NON-NLS-1$

        // Previous displayed state, used to throttle repeated progress updates; -1 stands for no
        // entry.
        int oldState = -1;

        while (active) {

            if (contentPending) {        
                UploadEntry data = currentStatus;
                // Cleared before rendering, so a handle call made during rendering triggers one
                // more pass.
                contentPending = false;
    
                if (connection != null) {
    
                    if (image == null) {
                        // Loaded once per activation. If loading fails, image stays null, the load
                        // is retried on the next pass, and the content is sent without an image.
                        image = loadImageFile();
                    }
    
                    try {
    
                        int newState;
    
                        if (data == null) {
                            newState = -1;
                            updateContent(null, null);
                        } else {
                            
                            int percent = currentStatus.getProgress();
                            newState = currentStatus.getState();
    
                            // State -10 shows text 27 for 5 seconds, blocking the worker, and then
                            // the idle text. Updates that arrive in that time are rendered on the
                            // next pass.
                            if (newState == -10) {
                                // show a temporary text, then return to the idle text
                                updateContent(null, TextResources
                                        .getString(27));
                                try {
                                    Thread.sleep(5000L);
                                } catch (InterruptedException ignore) {
                                }

                                updateContent(null, null);

                            } else if (oldState == 10
                                    && newState == oldState
                                    && percent % 5 != 0) {
                            	
                                // ignore insignificant updates
                            } else {
                                // Skipped only when the previous pass was in state 10, the state
                                // is still 10, and the progress is not a multiple of 5. For
                                // example, 12% in state 10 is skipped but 15% is shown. The first
                                // state-10 update is always shown.
                                updateContent(data, null);
                            }
                        }
    
                        // Updated even when an update was skipped, so throttling compares against
                        // the latest state.
                        oldState = newState;
    
                    } catch (Exception ex) {
                        Log.debug("[ActiveStandbyHandler.run] error updating content", //$NON-NLS-1$
                            ex);
                    }
    
                }
            }
            
            synchronized (lock) {
                // Rechecks under the lock; continue returns to the while test, which exits once
                // active is false.
                if (contentPending || !active) {
                    continue;
                }
                try {
                    lock.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }

        Log.debug("[ActiveStandbyHandler.run] end"); //$NON-NLS-1$
    }

    /**
     * tempText takes precedence. With no entry the text is 28. States 9 and 10 use texts 29 and 30
     * with %U replaced by the progress value, and any other state uses text 28.
     */
    private final void updateContent(UploadEntry data, String tempText) {
        String progressText;
        if (tempText != null) {
            progressText = tempText;
        } else if (data == null) {
            progressText
                    = TextResources.getString(28);
        } else {
            int state;

            if ((state = data.getState()) == 9) {
                progressText =
                        DataFile.replaceTokens(new String[] {
                                "%U", Integer.toString(data.getProgress())}, //$NON-NLS-1$
                            TextResources.getString(29));
            } else if (state == 10) {
                progressText =
                        DataFile.replaceTokens(new String[] {
                                "%U", Integer.toString(data.getProgress())}, //$NON-NLS-1$
                            TextResources.getString(30));
            } else {
                progressText =
                        TextResources.getString(28);
            }
        }

        // Without a loaded image, the image bytes and MIME type are both sent as null.
        if (image == null) {
            connection.setContent(SettingsStore
                    .getAppProperty("MIDlet-Name"), false, null, null,
                progressText);
        } else {
            connection.setContent(SettingsStore
                    .getAppProperty("MIDlet-Name"), false, image,
                "image/png", progressText);
        }

    }

    /**
     * Loads a class by name, turning a missing class into an error.
     * 
     * @param name
     *            class name
     * @return Class if found, or won't return at all
     */
    private static Class loadClass(String name) {
        try {
            // A ClassNotFoundException is rethrown as NoClassDefFoundError, so the call either
            // returns a class or throws.
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
