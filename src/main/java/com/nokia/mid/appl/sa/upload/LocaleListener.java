package com.nokia.mid.appl.sa.upload;

import unnamed.ProfileConnection;
import unnamed.Log;

/** Class used to listen to locale changes. */
public final class LocaleListener {

    /* Connection used to subscribe to language changes. */
    private ProfileConnection localeConnection;

    public LocaleListener() {
        localeConnection = openLocaleConnection(this);
    }

    /** Disables locale listening. */
    public final void close() {
        if (localeConnection != null) {
            localeConnection.reset();
            localeConnection = null;
        }
    }

    /**
     * Opens connection to locale change updates.
     *
     * @param listener the listener that receives the change notifications.
     * @return the connection object that is used for subscribing local changes, or <code>null</code> on error
     */
    private static ProfileConnection openLocaleConnection(LocaleListener listener) {
        ProfileConnection conn;
        try {
            conn = ProfileConnection.getInstance();
            conn.subscribe("language", listener);
            return conn;
        } catch (Exception t) {
            Log.debug("[Control.openLocaleListener] error opening", t);
            return null;
        }
    }

    /**
     * Called from <code>ProfileConnection</code> when locale
     * is changed. Resets <code>Messages</code> cache.
     *
     * @param property the name of the property that is updated.
     * @param values the properties newly value. For locale property
     * this is an array of two strings, where first index is language and
     * second is country.
     */
    public final void onPropertyChanged(String property, String[] values) {
        if (property.equalsIgnoreCase("language")) {
            // use the language (idx=0), combined with the country (idx=1)
            //  in case of non-zero length country
            String lang = null;
            if (values.length > 0 && values[0] != null) {
                if (values.length == 1 || (values[1] == null) || (values[1].length() == 0)) {
                    // only a valid language has been sent
                    lang = values[0];
                } else {
                    // combine language and country strings
                    StringBuffer sb = new StringBuffer(5);
                    sb.append(values[0]);
                    sb.append('_');
                    sb.append(values[1]);
                    lang = sb.toString();
                }
            }
            if (lang == null) {
                Log.debug("[Control.propertyChanged] got null locale string - ignore event");
                return;
            }
            Log.debug("[Control.propertyChanged] locale changed", lang);
            Messages.onLocaleChanged(lang);
        }
    }
}
