/*
 * Stand-in for the phone's content viewer (Nokia firmware-internal Launcher). Only logs the request
 * and keeps the last path; IllegalArgumentException for a null/empty path (the caller treats it as
 * "cannot open"). The path is a phone path (e.g. C:/Images/x.jpg), so existence is not checked.
 */
package com.nokia.mid.impl.jms.core;

public final class Launcher {
    private static String lastPath;

    private Launcher() {
    }

    public static void handleContent(String path) {
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException("no content path");
        }
        lastPath = path;
        System.out.println("[Launcher] open " + path);
    }

    public static String getLastPath() {
        return lastPath;
    }
}
