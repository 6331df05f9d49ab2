/*
 * Listens for changes to the "language" property through a UiStatusClient opened at construction.
 * On each change it builds a locale string and passes it to TextResources.clearCacheFor. If
 * opening fails, statusClient is null and stop does nothing.
 */
package com.nokia.mid.appl.sa.upload.fgclient;

import unnamed.Log;
import unnamed.UiStatusClient;
import unnamed.ValuesHandler;

/**
 * Receives locale changed events and updates resources and UI accordingly.
 */
public final class LocaleController implements ValuesHandler {
	
	private UiStatusClient statusClient;
	
	public LocaleController() {
		statusClient = openLocaleListener(this);
	}
	
	public final void stop() {
		if (statusClient != null) {
			statusClient.closeConnection();
			statusClient = null;
		}
	}

	/**
	 * Returns null when creating or registering the listener throws, logging the failure at debug
	 * level, so the constructor never fails here.
	 */
	private static UiStatusClient openLocaleListener(ValuesHandler propertyListener) {
		try {
			UiStatusClient result = UiStatusClient.create();
			result.setPropertyListener("language", propertyListener);
			return result;
		} catch (Exception e) {
			Log.debug("[Control.openLocaleListener] error opening", e);
		}
		return null;
	}

	public final void onValues(String property, String[] values) {
		if (property.equalsIgnoreCase("language")) {
			// locale changed
			String newLocale;
			// For example, {"en","US"} gives "en_US"; {"fi"} or {"fi",""} gives "fi"; an empty
			// array or a null first value is ignored.
			if ((values.length > 0) && (values[0] != null)) {
				if (values.length == 1 || values[1] == null || values[1].length() == 0) {
					newLocale = values[0];
				} else {
					// Initial capacity 5 fits a two-letter language, the underscore and a
					// two-letter country; the buffer grows for longer values.
					StringBuffer buffer = new StringBuffer(5);
					buffer.append(values[0]);
					buffer.append('_');
					buffer.append(values[1]);
					
					newLocale = buffer.toString();
				}
			} else {
				newLocale = null;
			}
			
			if (newLocale == null) {
				Log.debug("[Control.propertyChanged] got null locale string - ignore event");
				return;
			}
			
			Log.debug("[Control.propertyChanged] locale changed", newLocale);
			
			TextResources.clearCacheFor(newLocale);
		}
	}
}
