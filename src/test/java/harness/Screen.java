package harness;

import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;

/** Test helper: reads what the foreground MIDlet shows and presses its commands. */
public final class Screen {
    public static Displayable current() {
        if (MIDletBridge.getCurrentMIDlet() == null)
            return null;
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /**
     * Waits until the current screen is of the given class and the command thread is idle, as a
     * user waits before the next key, and returns it.
     */
    public static Displayable waitFor(Class type, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Displayable d;
        while (!type.isInstance(d = current())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("expected a " + type.getName() + " on screen, got " + d);
            Thread.sleep(50);
        }
        idle();
        return d;
    }

    /** Waits until the command thread has handled the last key press (it drops presses while busy) and the display has caught up. */
    public static void idle() throws Exception {
        Object d = field(unnamed.ViewHandler.getInstance(), unnamed.ViewHandler.class, "commandHandler");
        Class c = d.getClass();
        long end = System.currentTimeMillis() + 10000;
        // The pending command is read first: once it is taken, state stays 2 until it is handled.
        while (((Short) field(d, c, "pendingCommand")).shortValue() != -1 || ((Short) field(d, c, "state")).shortValue() != 1) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("command thread busy");
            Thread.sleep(20);
        }
        // Then until the screen changes queued so far have run: an alert is shown at once, and a
        // screen set before it and still queued would cover it.
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(shown::countDown);
        if (!shown.await(10, java.util.concurrent.TimeUnit.SECONDS))
            throw new AssertionError("display busy");
    }

    static Object field(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The commands a screen holds, as MIDP keeps them. */
    public static Vector commands(Displayable d) throws Exception {
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    public static Command command(Displayable d, String label) throws Exception {
        Vector v = commands(d);
        for (int i = 0; i < v.size(); i++)
            if (label.equals(((Command) v.elementAt(i)).getLabel()))
                return (Command) v.elementAt(i);
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Highlights a list row as the keys moving onto it do, then presses one of its item commands. */
    public static void pressItem(javax.microedition.lcdui.Item item, String label) throws Exception {
        java.lang.reflect.Method t = javax.microedition.lcdui.CustomItem.class.getDeclaredMethod("traverse",
            int.class, int.class, int.class, int[].class);
        t.setAccessible(true);
        if (item instanceof javax.microedition.lcdui.CustomItem)
            t.invoke(item, javax.microedition.lcdui.Canvas.DOWN, 100, 100, new int[4]);
        Vector v = (Vector) field(item, javax.microedition.lcdui.Item.class, "commands");
        for (int i = 0; i < v.size(); i++)
            if (label.equals(((Command) v.elementAt(i)).getLabel())) {
                ((javax.microedition.lcdui.ItemCommandListener) field(item, javax.microedition.lcdui.Item.class,
                    "commandListener")).commandAction((Command) v.elementAt(i), item);
                return;
            }
        throw new AssertionError("no item command " + label + " on " + item);
    }

    /** The URLs the MIDlets asked the platform to open (MicroEmulator only logs them). */
    public static final java.util.List<String> platformRequests = new java.util.Vector<String>();

    /** Records platformRequest calls from now on; the emulator still handles them. */
    public static void recordPlatformRequests() {
        final org.microemu.MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(
            Screen.class.getClassLoader(), new Class[] {org.microemu.MicroEmulator.class},
            new java.lang.reflect.InvocationHandler() {
                public Object invoke(Object p, java.lang.reflect.Method m, Object[] a) throws Throwable {
                    if (m.getName().equals("platformRequest"))
                        platformRequests.add((String) a[0]);
                    try {
                        return m.invoke(real, a);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw e.getCause();
                    }
                }
            }));
    }

    /** Presses a command the way the emulator does: the screen's listener gets it. */
    public static void press(Displayable d, String label) throws Exception {
        Command c = command(d, label);
        CommandListener l = (CommandListener) field(d, Displayable.class, "listener");
        l.commandAction(c, d);
    }

    /** Presses an item's own command (an IdCommand with this id) through the item's listener. */
    public static void pressItem(javax.microedition.lcdui.Item item, int id) throws Exception {
        Vector v = (Vector) field(item, javax.microedition.lcdui.Item.class, "commands");
        for (int i = 0; v != null && i < v.size(); i++)
            if (v.elementAt(i) instanceof unnamed.IdCommand && ((unnamed.IdCommand) v.elementAt(i)).getCommandId() == id) {
                ((javax.microedition.lcdui.ItemCommandListener) field(item, javax.microedition.lcdui.Item.class,
                    "commandListener")).commandAction((Command) v.elementAt(i), item);
                return;
            }
        throw new AssertionError("no item command " + id + " on " + item);
    }

    private static final Vector alerts = new Vector();

    /**
     * Records every alert that comes on screen, however briefly: MicroEmulator shows an alert at
     * once but a screen later, so a screen set before an alert may cover it right away.
     */
    static void watchAlerts() {
        Thread t = new Thread() {
            public void run() {
                Displayable last = null;
                while (true) {
                    // once as it comes on screen: one found and dropped while still up is not seen again
                    Displayable d = current();
                    if (d instanceof javax.microedition.lcdui.Alert && d != last)
                        alerts.addElement(d);
                    last = d;
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Waits until an alert with this text has been shown and the command thread is idle, and returns it. */
    public static javax.microedition.lcdui.Alert alert(String text, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (int i = 0; i < alerts.size(); i++) {
                javax.microedition.lcdui.Alert a = (javax.microedition.lcdui.Alert) alerts.elementAt(i);
                if (text.equals(a.getString())) {
                    alerts.removeElementAt(i);
                    idle();
                    return a;
                }
            }
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no alert " + text + ", now on screen: " + current());
            Thread.sleep(20);
        }
    }
}
