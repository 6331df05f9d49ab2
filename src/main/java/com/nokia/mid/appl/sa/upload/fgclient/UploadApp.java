package com.nokia.mid.appl.sa.upload.fgclient;

import javax.microedition.midlet.MIDlet;

import unnamed.Log;
import unnamed.ThumbnailLoader;

/**
 * Entry point of the upload client application.
 */
public class UploadApp extends MIDlet implements Runnable {

	private UploadControl engine;

	/**
	 * Each logging option is set up separately, so one failure doesn't stop the rest.
	 */
	protected void startApp() {
		try {
			// init the file logging
			if (getBooleanProperty("logfile", false)) {
				Log.setFileLogging(true,"FGSA_upload");
			} else
				Log.setFileLogging(false,"FGSA_upload");
		} catch (Exception e) {
			Log.logException("Failed to initialize file logger", e);
		}
		// Enable comm logging?
		try {
			if (getBooleanProperty("logcomm", false)) {
				// Comm logging is enabled only if "logcomm" is enabled and "logcomm-midlet" is
				// "fg", compared ignoring case.
				if ("fg".equalsIgnoreCase(getAppProperty("logcomm-midlet")))
					Log.setCommLogging(true, "USB1");
			}
		} catch (Exception e) {
			Log.debug("[UploadApp.initLogging]  error enabling comm logging");
		}
		// check if we need to redirect standard output
		if (getBooleanProperty("logsysout", false)) {
			Log.setConsoleOutput(true);
		} else {
			Log.setConsoleOutput(false);
		}
		// Enable exif thumbnails ..
		if (getBooleanProperty("exif", true)) {
			ThumbnailLoader.setEnabled(true);
		} else {
			ThumbnailLoader.setEnabled(false);
		}
		Log.debug("[UploadApp.startApp]");
		// startApp can run again after pauseApp, and the engine and its loader thread are created
		// only once.
		if (engine == null) {
			engine = new UploadControl(this);
			engine.startView(false);
			// start the loading
			new Thread(this).start();
		}
	}

	protected void pauseApp() {
		Log.debug("[UploadApp.pauseApp]");
	}

	protected void destroyApp(boolean unconditional) {
		Log.debug("[UploadApp.destroyApp]");
		engine.exitMidlet();
	}

	/**
	 * Initializes UploadControl-class.
	 */
	public void run() {
		// Runs on its own thread, so startApp returns before initialization finishes.
		engine.initialize(System.currentTimeMillis());
	}

	/**
	 * Gets a boolean Application Management Software property
	 * 
	 * @param property
	 *            name of the property
	 * @param defaultValue
	 *            default value
	 * @return true if the property is "enabled", the default value if the
	 *         property is not defined, false otherwise
	 */
	private boolean getBooleanProperty(String property, boolean defaultValue) {
		String value = this.getAppProperty(property);
		if (value == null)
			return defaultValue;
		// Only "enabled", compared ignoring case, gives true; values like "true" give false.
		if (value.equalsIgnoreCase("enabled"))
			return true;
		return false;
	}
}
