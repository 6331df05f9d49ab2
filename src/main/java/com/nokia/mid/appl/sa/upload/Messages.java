package com.nokia.mid.appl.sa.upload;

import java.util.Hashtable;

import unnamed.Notes;

/**
 * The labels and messages used in the midlet.
 */
public final class Messages {

    /**
     * Caching hashtable.
     */
    private static Hashtable cache;

    /** Finds String by specified index. */
    public static synchronized String getString(int index) {
        return getFormattedString(index, null);
    }

    /**
     * Method to get localized message as formatted string.
     * @param id index of string
     * @param args strings used to directly replace the templates in string. Can be null
     * @return correctly formatted string.
     */
    public static synchronized String getFormattedString(int id, String[] args) {
        return Notes.format(id, args);
    }

    /**
     * Resets this instance.
     */
    public static synchronized void reset() {
        cache = null;
        Notes.reset();
    }

    /**
     * Notifies that this object should draw new locale.
     *
     * @param locale the name of the locale changed to.
     */
    public static synchronized void onLocaleChanged(String locale) {
        if (locale == null) {
            throw new NullPointerException();
        }
        reset();
    }
}
