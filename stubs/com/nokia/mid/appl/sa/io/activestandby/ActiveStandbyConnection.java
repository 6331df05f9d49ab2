/*
 * Stand-in for the phone's Nokia "active standby" (idle-screen plug-in) connection. The emulator has
 * no idle screen: the stub keeps the last content and logs it. Static hooks let tests or a console
 * play the idle screen: activate()/pressKey(key) call the registered listener.
 */
package com.nokia.mid.appl.sa.io.activestandby;

import java.io.IOException;

public class ActiveStandbyConnection {
    private static ActiveStandbyConnection current;
    private static String lastText;

    private final String id;
    private ActiveStandbyListener listener;

    private ActiveStandbyConnection(String id) {
        this.id = id;
    }

    public static synchronized ActiveStandbyConnection open(String id) throws IOException {
        if (id == null) {
            throw new IOException("no id");
        }
        current = new ActiveStandbyConnection(id);
        System.out.println("[ActiveStandby] open " + id);
        return current;
    }

    public synchronized void register(String name, boolean flag, ActiveStandbyListener l) {
        this.listener = l;
        System.out.println("[ActiveStandby] register " + name + " flag=" + flag);
    }

    public void setContent(String name, boolean flag, byte[] png, String mime, String text) {
        synchronized (ActiveStandbyConnection.class) {
            lastText = text;
        }
        System.out.println("[ActiveStandby] " + text + " (png="
                + (png == null ? "none" : png.length + " bytes " + mime) + ")");
    }

    public void close() {
        synchronized (ActiveStandbyConnection.class) {
            if (current == this) {
                current = null;
            }
        }
        synchronized (this) {
            listener = null;
        }
        System.out.println("[ActiveStandby] close " + id);
    }

    private static ActiveStandbyListener listener() {
        ActiveStandbyConnection c;
        synchronized (ActiveStandbyConnection.class) {
            c = current;
        }
        if (c == null) {
            return null;
        }
        synchronized (c) {
            return c.listener;
        }
    }

    /** Test hook: the user pressed an idle-screen key (1 = open the application). */
    public static void pressKey(int key) {
        ActiveStandbyListener l = listener();
        System.out.println("[ActiveStandby] pressKey " + key + (l == null ? " (no listener)" : ""));
        if (l != null) {
            l.keySelected(key);
        }
    }

    /** Test hook: the idle screen shows the plug-in. */
    public static void activate() {
        ActiveStandbyListener l = listener();
        System.out.println("[ActiveStandby] activate" + (l == null ? " (no listener)" : ""));
        if (l != null) {
            l.activated(240, 240, 64);
        }
    }

    public static synchronized String getLastText() {
        return lastText;
    }
}
