/*
 * Stand-in for the phone's Nokia "active standby" (idle-screen plug-in) connection. The emulator has
 * no idle screen: the stub keeps the last content and logs it. Static hooks let tests play the idle
 * screen: activate()/pressKey(key) call the registered listener. With -Dstandin.idlekey=true
 * (bin/start) a line "key" on the standard input presses the key that opens the application.
 */
package com.nokia.mid.appl.sa.io.activestandby;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ActiveStandbyConnection {
    private static ActiveStandbyConnection current;
    private static String lastText;
    private static boolean readingKeys;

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
        if (Boolean.getBoolean("standin.idlekey") && !readingKeys) {
            readingKeys = true;
            readKeys();
        }
        return current;
    }

    /** The user's idle-screen key: a line "key" on the standard input presses key 1. */
    private static void readKeys() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.trim().equals("key")) {
                            pressKey(1);
                        }
                    }
                } catch (IOException e) {
                    // no standard input
                }
            }
        }, "ActiveStandby-stdin");
        t.setDaemon(true);
        t.start();
        System.out.println("[ActiveStandby] type key and Enter to press the idle-screen key");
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
