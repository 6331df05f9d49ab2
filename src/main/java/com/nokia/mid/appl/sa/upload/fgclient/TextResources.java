package com.nokia.mid.appl.sa.upload.fgclient;

import java.util.Hashtable;

/**
 * Maps text ids to internationalized text strings
 */
public final class TextResources {

    private static Hashtable cache;

    /**
     * Returns the string for the id provided.
     * @param id Text id, from this.Strings.
     * @return String for this id
     */
    public static synchronized String getString(int id) {
        // A null args array means no placeholders are replaced.
        return getStringWithArgs(id, null);
    }

    /**
     * Returns the string for the id and args provided.
     * @param id Text id, from this.Strings.
     * @param args Replacement strings for placeholders in text (may be null)
     * @return String for this id/args pair
     */
    public static synchronized String getStringWithArgs(int id, String[] args) {
        return unnamed.Strings.getStringWithArgs(id,args);
    }

    /**
     * Clears all currently cached translations.
     */
    public static synchronized void clearCache() {
        // Both this cache and the one in Strings are dropped.
        cache = null;
        unnamed.Strings.clearCache();
    }

    /**
     * Clears all currently cached translations.
     * @param filename text filename, must not be null
     */
    public static synchronized void clearCacheFor(String filename) {
    	// The filename is only checked for null; the whole cache is cleared whatever file is
    	// named.
    	if (filename == null)
			throw new NullPointerException();

    	clearCache();
    }
}
