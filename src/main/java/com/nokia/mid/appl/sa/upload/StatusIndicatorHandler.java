/*
 * Drives a platform status-bar indicator from upload progress callbacks. The first onProgress call
 * loads the upload icon and registers an Indicator with the IndicatorManager. Later calls swap
 * between the upload and error icons as needed. On normal progress the indicator's activity
 * mirrors UploadManager.isActive(), while the error icon is kept active. After shutdown clears the
 * manager and indicator, the next onProgress builds and registers a fresh indicator.
 */
package com.nokia.mid.appl.sa.upload;

import com.nokia.mid.ui.lcdui.Indicator;
import com.nokia.mid.ui.lcdui.IndicatorManager;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.ProgressListener;
import unnamed.UploadEntry;
import unnamed.UploadManager;
import unnamed.Log;

/** Helper class for rendering an upload progress indicator. */
public final class StatusIndicatorHandler implements ProgressListener {

    private UploadManager uploadManager;
    private IndicatorManager indicatorManager;
    private Indicator indicator;
    /**
     * Tracks which icon is currently set, so an image is only reloaded when switching between the
     * upload and error icons.
     */
    private boolean showingError;

    /** Creates a new upload indicator handler. */
    public StatusIndicatorHandler(UploadManager uploadManager) {
        this.uploadManager = uploadManager;
        indicatorManager = null;
        indicator = null;
    }

    /**
     * Updates the indicator when notified by other classes.
     *
     * @param event type of the update event.
     * @param progress progress code; negative values show the error icon.
     * @param currentUpload the current upload.
     */
    public final void onProgress(byte event, byte progress, UploadEntry currentUpload) {
        // Lazy setup: if the image cannot be loaded, indicator stays null, the method returns at
        // the next check, and setup is retried on every later callback.
        if (indicator == null) {
            Image image = null;
            try {
                image = Image.createImage("/dsi-upload.png");
            } catch (IOException ioe) {
                Log.error("[StatusIndicatorHandler] error loading img: " + ioe);
            }
            if (image != null) {
                indicator = new Indicator(1, image);
                indicatorManager = IndicatorManager.getIndicatorManager();
                indicatorManager.appendIndicator(indicator, false);
                showingError = false;
            }
        }
        if (indicator == null) {
            return;

        } else if (progress >= 0 && currentUpload.getState() != 9) {
            // restore previous icon, in case the error icon is shown
            if (showingError) {
                // Only reached when the error icon is showing; if reloading the upload icon fails,
                // showingError stays true and the swap is retried on the next normal event.
                Image image = null;
                try {
                    image = Image.createImage("/dsi-upload.png");
                } catch (IOException ioe) {
                    Log.error("[StatusIndicatorHandler] error loading img: " + ioe);
                }
                if (image != null) {
                    indicator.setActive(false);
                    indicator.setIcon(image);
                    showingError = false;
                }
            }
            // the indicator follows the upload manager's active state
            if (uploadManager.isActive()) {
                // Checks the current state first, so setActive is only called when the activity
                // actually changes.
                if (!indicator.getActive()) {
                    indicator.setActive(true);
                }
            } else if (indicator.getActive()) {
                indicator.setActive(false);
            }
        } else {
            // Error branch, taken for negative progress or when the upload is in state 9; once the
            // error icon is set, later error events only re-activate it.
            if (!showingError) {
                Image image = null;
                try {
                    image = Image.createImage("/dsi-error.png");

                } catch (IOException ioe) {
                    Log.error("[StatusIndicatorHandler] error loading img: " + ioe);
                }
                // If the error image fails to load, the previous icon and showingError are left
                // unchanged.
                if (image != null) {
                    indicator.setActive(false);
                    indicator.setIcon(image);
                    indicator.setActive(true);
                    showingError = true;
                }
            } else if (!indicator.getActive()) {
                indicator.setActive(true);
            }
        }
    }

    /**
     * Shuts down the indicator manager.
     */
    public final void shutdown() {
        if (indicatorManager != null) {
            indicatorManager.shutdownIndicatorManager();
            indicatorManager = null;
            indicator = null;
        }
    }
}
