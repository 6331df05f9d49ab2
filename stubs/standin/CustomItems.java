/*
 * Stand-in for the phone's handling of custom items, and of other items only a phone focuses (a
 * button with commands), on a Form. In MicroEmulator 2.0.4 such an item never takes the focus, a
 * CustomItem's traverse(int, int, int, int[]) is never called and its getGameAction answers 0, a
 * focused item's commands are never on the soft keys or in the menu, a clip an item sets stays set
 * for the items painted after it, drawRGB ignores the translation and the clip, and a command
 * chosen in the menu runs before its screen is back, so that a note it shows is covered at once,
 * or is read from the menu after the screen's commands have refilled it (so another runs).
 * On a Form that holds such an item this does what MIDP 2.0 says a phone does:
 * - Up and Down move the focus over the items that take it; the focused CustomItem gets traverse
 *   and keeps the focus while it returns true, else the focus moves on and it gets traverseOut;
 *   a form that comes on screen with no focused item gives the focus to its first one;
 * - the form scrolls so that the focused item is in view;
 * - the focused item's commands are on the soft keys and in the menu; FIRE runs its default command;
 * - the other keys go to the focused CustomItem's keyPressed, keyReleased and keyRepeated;
 * - each CustomItem paints with the clip and translation it was given, whatever it sets.
 * Text fields and choice groups, which MicroEmulator focuses, and other screens keep its handling.
 * bin/start loads it into the foreground emulator as a Java agent (target/upload-1.0-custom-items.jar),
 * which routes getGameAction, CustomItem's painting and drawRGB through the methods below, and with
 * --impl standin.CustomItems, which puts it between the emulator's keys and commands and the display.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;
import org.microemu.microedition.ImplementationInitialization;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class CustomItems implements ImplementationInitialization, InvocationHandler {
    /** MicroEmulator's Item.OUTOFITEM: a built-in item's traverse has nothing more to show. */
    private static final int OUT_OF_ITEM = Integer.MAX_VALUE;
    private static final Class[] NONE = new Class[0];

    /** MicroEmulator's own access to the MIDlet's display. */
    private DisplayAccess display;

    /** The item whose commands are on the soft keys, and those commands. */
    private Item shownItem;
    private Vector shownCommands = new Vector();

    /** The command chosen in the menu, until MicroEmulator hands it on. */
    private Object menuChoice;

    /**
     * The agent (Premain-Class standin.CustomItems$Agent). It names none of the classes it patches,
     * which would load them before it can.
     */
    public static final class Agent {
        /** The emulator's methods that are routed through CustomItems' static methods of the same name. */
        private static final String[][] ROUTED = {
            {"javax/microedition/lcdui/CustomItem", "getGameAction", "(I)I"},
            {"javax/microedition/lcdui/CustomItem", "paint", "(Ljavax/microedition/lcdui/Graphics;)I"},
            {"org/microemu/device/j2se/J2SEDisplayGraphics", "drawRGB", "([IIIIIIIZ)V"}};

        /**
         * Each routed method keeps its code as emulatorNAME, and NAME calls CustomItems' static NAME
         * with the object first.
         */
        public static void premain(String args, Instrumentation inst) {
            inst.addTransformer(new ClassFileTransformer() {
                public byte[] transform(ClassLoader loader, final String owner, Class redefined,
                        ProtectionDomain domain, byte[] bytes) {
                    if (!owner.equals(ROUTED[0][0]) && !owner.equals(ROUTED[2][0]))
                        return null;
                    ClassWriter out = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassAdapter(out) {
                        public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                String[] exceptions) {
                            for (int i = 0; i < ROUTED.length; i++)
                                if (owner.equals(ROUTED[i][0]) && name.equals(ROUTED[i][1])
                                        && desc.equals(ROUTED[i][2])) {
                                    route(super.visitMethod(access, name, desc, signature, exceptions), owner, name,
                                        desc);
                                    String kept = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                                    return super.visitMethod(access, "emulator" + kept, desc, signature, exceptions);
                                }
                            return super.visitMethod(access, name, desc, signature, exceptions);
                        }
                    }, 0);
                    return out.toByteArray();
                }
            });
        }

        /** Writes a method body that passes this and the arguments to CustomItems' static method of the name. */
        private static void route(MethodVisitor mv, String owner, String name, String desc) {
            Type[] args = Type.getArgumentTypes(desc);
            Type result = Type.getReturnType(desc);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            int local = 1;
            for (int i = 0; i < args.length; i++) {
                mv.visitVarInsn(args[i].getOpcode(Opcodes.ILOAD), local);
                local += args[i].getSize();
            }
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "standin/CustomItems", name,
                "(L" + owner + ";" + desc.substring(1));
            mv.visitInsn(result.getOpcode(Opcodes.IRETURN));
            mv.visitMaxs(local, local);
            mv.visitEnd();
        }
    }

    /** CustomItem.getGameAction: the key's game action, as Canvas gives it. */
    public static int getGameAction(CustomItem item, int keyCode) {
        return DeviceFactory.getDevice().getInputMethod().getGameAction(keyCode);
    }

    /** CustomItem's painting, with the clip and translation it was given restored after it. */
    public static int paint(CustomItem item, Graphics g) {
        int x = g.getClipX();
        int y = g.getClipY();
        int width = g.getClipWidth();
        int height = g.getClipHeight();
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        int paintedHeight = ((Integer) call(item, CustomItem.class, "emulatorPaint", new Class[] {Graphics.class},
            new Object[] {g})).intValue();
        // the emulator's own painting leaves the translation past the label, which the form counts on
        int label = labelHeight(item);
        g.translate(translateX - g.getTranslateX(), translateY + label - g.getTranslateY());
        g.setClip(x, y - label, width, height);
        return paintedHeight;
    }

    /** Graphics.drawRGB, drawn through java.awt so that the translation, the clip and the alpha hold. */
    public static void drawRGB(J2SEDisplayGraphics g, int[] rgb, int offset, int scanLength, int x, int y, int width,
            int height, boolean alpha) {
        if (width <= 0 || height <= 0)
            return;
        BufferedImage image = new BufferedImage(width, height,
            alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, rgb, offset, scanLength);
        ((Graphics2D) field(g, J2SEDisplayGraphics.class, "g")).drawImage(image, x, y, null);
    }

    public void registerImplementation(Map parameters) {
    }

    public void notifyMIDletStart() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        Display.getDisplay(access.midlet);
        display = access.getDisplayAccess();
        access.setDisplayAccess((DisplayAccess) Proxy.newProxyInstance(DisplayAccess.class.getClassLoader(),
            new Class[] {DisplayAccess.class}, this));
    }

    public void notifyMIDletDestroyed() {
    }

    /** Every call to the display passes here; keys on a form with an item only a phone focuses stay here. */
    public Object invoke(Object proxy, Method method, final Object[] args) throws Throwable {
        final String name = method.getName();
        // only keys and painting need the form: the emulator asks the display much else, and often
        Form form = name.startsWith("key") || name.equals("paint") ? customForm() : null;
        if (form != null && name.startsWith("key")) {
            final int keyCode = ((Integer) args[0]).intValue();
            later(new Runnable() {
                public void run() {
                    key(name, keyCode);
                }
            });
            return null;
        }
        Object menu = name.equals("commandAction") ? field(CommandManager.getInstance(), CommandManager.class,
            "menuList") : null;
        if (menu != null && args[1] == menu && ((Command) args[0]).getCommandType() == Command.OK) {
            // Select on the menu's soft key: MicroEmulator reads the chosen row only after it asked for
            // the screen back, whose commands can refill the menu first, so the row is read here
            menuChoice = ((Vector) field(CommandManager.getInstance(), CommandManager.class, "menuCommands"))
                .elementAt(((javax.microedition.lcdui.List) menu).getSelectedIndex());
        } else if (menu != null && menuChoice != null) {
            args[0] = menuChoice;
            menuChoice = null;
        }
        if (name.equals("commandAction") && args[1] != display.getCurrent()) {
            // chosen in the menu: it runs once its screen is back on, so that a note it shows stays
            later(new Runnable() {
                public void run() {
                    display.commandAction((Command) args[0], (Displayable) args[1]);
                }
            });
            return null;
        }
        if (name.equals("repaint")) {
            // a screen came on, or its own commands changed
            later(new Runnable() {
                public void run() {
                    settle();
                }
            });
        } else if (form != null && name.equals("paint") && commandsChanged(form)) {
            later(new Runnable() {
                public void run() {
                    Form form = customForm();
                    if (form != null)
                        showCommands(form);
                }
            });
        }
        try {
            return method.invoke(display, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Runs on the MIDlet's event thread, in turn with its key events and serial calls. */
    private void later(Runnable r) {
        display.getDisplay().callSerially(r);
    }

    /** The current screen if it is a form that holds an item that only a phone focuses. */
    private Form customForm() {
        Displayable d = display.getCurrent();
        if (!(d instanceof Form))
            return null;
        Form form = (Form) d;
        for (int i = 0; i < form.size(); i++)
            if (takesFocus(form.get(i)) && !isFocusable(form.get(i)))
                return form;
        return null;
    }

    private void key(String kind, int keyCode) {
        Form form = customForm();
        if (form == null) {
            // the screen changed since the key was pressed
            pass(kind, keyCode);
            return;
        }
        int game = DeviceFactory.getDevice().getInputMethod().getGameAction(keyCode);
        int index = focusIndex(form);
        if (game == Canvas.UP || game == Canvas.DOWN) {
            if (!kind.equals("keyReleased"))
                move(form, index, game);
            return;
        }
        if (index < 0)
            return;
        Item item = form.get(index);
        if (!(item instanceof CustomItem)) {
            pass(kind, keyCode);
            return;
        }
        if (kind.equals("keyPressed") && game == Canvas.FIRE)
            call(item, Item.class, "select", NONE, NONE);
        call(item, CustomItem.class, kind, new Class[] {int.class}, new Object[] {Integer.valueOf(keyCode)});
    }

    /** Hands the key to MicroEmulator's own handling. */
    private void pass(String kind, int keyCode) {
        call(display, DisplayAccess.class, kind, new Class[] {int.class}, new Object[] {Integer.valueOf(keyCode)});
    }

    /** Up or Down: inside the focused item while it wants, else on to the next item that takes the focus. */
    private void move(Form form, int index, int game) {
        int top = intField(form, Displayable.class, "viewPortY");
        int bottom = top + intField(form, Displayable.class, "viewPortHeight");
        if (index >= 0) {
            Item item = form.get(index);
            if (item instanceof CustomItem) {
                int[] visible = visibleRect(form, index);
                if (traverse(form, item, game, visible)) {
                    show(form, index, visible);
                    return;
                }
            } else {
                int y = heightTo(form, index);
                int scroll = ((Integer) call(item, Item.class, "traverse",
                    new Class[] {int.class, int.class, int.class, boolean.class},
                    new Object[] {Integer.valueOf(game), Integer.valueOf(top - y), Integer.valueOf(bottom - y),
                        Boolean.TRUE})).intValue();
                if (scroll != OUT_OF_ITEM) {
                    setIntField(form, Displayable.class, "viewPortY", top + scroll);
                    display.repaint();
                    return;
                }
            }
        }
        int step = game == Canvas.DOWN ? 1 : -1;
        int next = index >= 0 ? index + step : step > 0 ? 0 : form.size() - 1;
        for (; next >= 0 && next < form.size(); next += step)
            if (takesFocus(form.get(next))) {
                focus(form, index, next, game);
                return;
            }
    }

    /** Moves the focus from one item (or none, -1) to another, which gets its first traverse. */
    private void focus(Form form, int from, int to, int game) {
        if (from >= 0) {
            Item old = form.get(from);
            setFocus(old, false);
            if (old instanceof CustomItem)
                call(old, CustomItem.class, "traverseOut", NONE, NONE);
        }
        Item item = form.get(to);
        setIntField(form, Form.class, "focusItemIndex", to);
        setFocus(item, true);
        int[] visible = visibleRect(form, to);
        if (item instanceof CustomItem && !traverse(form, item, game, visible))
            visible = null;
        show(form, to, visible);
    }

    /** A form that comes on screen with no focused item gives the focus to its first item. */
    private void settle() {
        Form form = customForm();
        if (form == null)
            return;
        int index = focusIndex(form);
        if (index < 0) {
            for (int i = 0; i < form.size(); i++)
                if (takesFocus(form.get(i))) {
                    focus(form, -1, i, Canvas.DOWN);
                    return;
                }
            showCommands(form);
        } else {
            show(form, index, null);
        }
    }

    /** Scrolls the form so that the item's visible rectangle (or the whole item) is in view. */
    private void show(Form form, int index, int[] visible) {
        Item item = form.get(index);
        int top = heightTo(form, index);
        int bottom = top + itemHeight(item);
        if (visible != null && visible[3] > 0) {
            top += labelHeight(item) + visible[1];
            bottom = top + visible[3];
        }
        int y = intField(form, Displayable.class, "viewPortY");
        int height = intField(form, Displayable.class, "viewPortHeight");
        if (top < y || bottom - top > height)
            y = top;
        else if (bottom > y + height)
            y = bottom - height;
        setIntField(form, Displayable.class, "viewPortY", y);
        showCommands(form);
    }

    /** Puts the form's commands and the focused item's on the soft keys and in the menu. */
    private void showCommands(Form form) {
        DisplayableUI ui = (DisplayableUI) field(form, Displayable.class, "ui");
        Vector all = (Vector) ui.getCommandsUI().clone();
        int index = focusIndex(form);
        shownItem = index < 0 ? null : form.get(index);
        shownCommands = shownItem == null ? new Vector() : (Vector) itemCommands(shownItem).clone();
        for (int i = 0; i < shownCommands.size(); i++) {
            Command c = (Command) call(shownCommands.elementAt(i), Command.class, "getItemCommand",
                new Class[] {Item.class}, new Object[] {shownItem});
            // in order of priority, as MicroEmulator's CommandManager sorts only what comes in order
            int at = all.size();
            while (at > 0 && ((CommandUI) all.elementAt(at - 1)).getCommand().getPriority() > c.getPriority())
                at--;
            all.insertElementAt(field(c, Command.class, "ui"), at);
        }
        CommandManager.getInstance().updateCommands(all);
        display.repaint();
    }

    private boolean commandsChanged(Form form) {
        int index = focusIndex(form);
        Item item = index < 0 ? null : form.get(index);
        return item != shownItem || item != null && !itemCommands(item).equals(shownCommands);
    }

    /** The index of the focused item, or -1 (the form keeps an index that may be stale). */
    private static int focusIndex(Form form) {
        int index = intField(form, Form.class, "focusItemIndex");
        if (index < 0 || index >= form.size())
            return -1;
        return ((Boolean) call(form.get(index), Item.class, "hasFocus", NONE, NONE)).booleanValue()
            ? index : -1;
    }

    /** A custom item, an item with commands (a button, say), or one that MicroEmulator focuses. */
    private static boolean takesFocus(Item item) {
        return item instanceof CustomItem || !itemCommands(item).isEmpty() || isFocusable(item);
    }

    private static boolean isFocusable(Item item) {
        return ((Boolean) call(item, Item.class, "isFocusable", NONE, NONE)).booleanValue();
    }

    private static boolean traverse(Form form, Item item, int game, int[] visible) {
        return ((Boolean) call(item, CustomItem.class, "traverse",
            new Class[] {int.class, int.class, int.class, int[].class},
            new Object[] {Integer.valueOf(game), Integer.valueOf(form.getWidth()),
                Integer.valueOf(intField(form, Displayable.class, "viewPortHeight")), visible})).booleanValue();
    }

    private static void setFocus(Item item, boolean focus) {
        call(item, Item.class, "setFocus", new Class[] {boolean.class}, new Object[] {Boolean.valueOf(focus)});
    }

    /** The part of the item's content area that is in view, in the content's coordinates. */
    private static int[] visibleRect(Form form, int index) {
        Item item = form.get(index);
        int top = heightTo(form, index) + labelHeight(item);
        int y = intField(form, Displayable.class, "viewPortY");
        int from = Math.max(0, y - top);
        int to = Math.min(contentHeight(item), y + intField(form, Displayable.class, "viewPortHeight") - top);
        return new int[] {0, from, form.getWidth(), Math.max(0, to - from)};
    }

    private static int heightTo(Form form, int index) {
        int height = 0;
        for (int i = 0; i < index; i++)
            height += itemHeight(form.get(i));
        return height;
    }

    private static int itemHeight(Item item) {
        return ((Integer) call(item, Item.class, "getHeight", NONE, NONE)).intValue();
    }

    /** The height of an item's label, above a custom item's content. */
    private static int labelHeight(Item item) {
        return itemHeight(item) - contentHeight(item);
    }

    /** A custom item's content height, below its label; 0 for the built-in items. */
    private static int contentHeight(Item item) {
        return item instanceof CustomItem ? intField(item, CustomItem.class, "height") : 0;
    }

    private static Vector itemCommands(Item item) {
        return (Vector) field(item, Item.class, "commands");
    }

    private static int intField(Object target, Class owner, String name) {
        return ((Integer) field(target, owner, name)).intValue();
    }

    private static void setIntField(Object target, Class owner, String name, int value) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(target, value);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static Object field(Object target, Class owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Calls a method of the emulator's classes, most of them package-private. */
    private static Object call(Object target, Class owner, String name, Class[] types, Object[] args) {
        try {
            Method m = owner.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            throw new IllegalStateException(e.getCause().toString());
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
