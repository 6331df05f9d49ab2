/*
 * Manages what the Display shows. Views are pushed onto a stack and shown, goBack pops and shows
 * the new top, and alerts are laid over the top view. Before anything new becomes current,
 * clearAlert detaches the listener and indicator of any alert still showing, so it sends no
 * further commands here. Commands from views and items go as ids to a CommandDispatcher the
 * handler creates, and release pops every view and then shuts that dispatcher down. getInstance
 * returns null until init has run.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import com.nokia.mid.appl.sa.upload.fgclient.ItemCommandListener2;
import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

/**
 * Keeps a stack of views and turns each command into its id, queued on a CommandDispatcher. Every
 * command reaching it must be an IdCommand, or the casts fail; the dismiss command that a timed
 * alert of showAlertWithCommand sends stands for that alert's command.
 */
public final class ViewHandler implements CommandListener, ItemCommandListener {

    private Stack viewStack;

    private Display display;

    private CommandDispatcher commandHandler;

    private ItemCommandListener2 app;

    /**
     * The command of the most recent showAlertWithCommand alert; a later alert of that kind
     * replaces it.
     */
    private IdCommand alertCommand;

    private static ViewHandler instance = null;

    /**
     * Set again on every init, so it follows the current text resources.
     */
    static boolean rightToLeft = false;

    /**
     * Only the first call constructs. Later calls rebind the display and listener but keep the
     * view stack. The layout runs right to left only when string 17 is exactly "1".
     */
    public static void init(final Display dsp, final ItemCommandListener2 a) {
        if (instance == null) {
            instance = new ViewHandler(dsp, a);
        } else {
            instance.app = a;
            instance.display = dsp;
        }
        if ("1".equals(Strings.getString(17))) {
            rightToLeft = true;
        } else {
            rightToLeft = false;
        }
        // Both the first call and later calls pass through here, so DisplayHolder always gets the
        // newest display.
        instance.setDisplay(dsp);
    }

    public static ViewHandler getInstance() {
        return instance;
    }

    private ViewHandler(final Display dsp, final ItemCommandListener2 a) {
        display = dsp;
        app = a;
        viewStack = new Stack();
        commandHandler = new CommandDispatcher(this);
    }

    public final void setDisplay(final Display dsp) {
        display = dsp;
        DisplayHolder.setDisplay(display);
    }

    public final void release() {
        // Pops one at a time so each CommandForm leaving the stack gets its onUpdate before the
        // dispatcher stops.
        while (!viewStack.isEmpty()) {
            popView();
        }

        commandHandler.shutdown();
        instance = null;
    }

    public final void display(Displayable view, final boolean push) {
        Log.debug("[ViewHandler.display] begin, newView", push);
        if (push) {
            pushView(view);
        }
        // Only the first pushed view is shown inside a try, where a failure is logged instead of
        // thrown; in every other case exceptions from showView reach the caller.
        if (push && viewStack.size() == 1) {
            try {
                showView(view);
            } catch (Exception e) {
                Log.error("[ViewHandler.display] failed", e);
            }
        } else {
            showView(view);
        }
        // After showing, moves focus to the form's remembered item, if it has one.
        restoreFocus(view);
    }

    public final boolean setCurrentItem(final Item item) {
        try {
            clearAlert();
            display.setCurrentItem(item);
            return true;
        } catch (IllegalStateException e) {
            Log.error("[ViewHandler.setCurrentItem] item not in a form");
        }
        return false;
    }

    private final void clearAlert() {
        Displayable current = display.getCurrent();
        if (current instanceof Alert) {
            final Alert oldAlert = (Alert)current;
            oldAlert.setCommandListener(null);
            oldAlert.setIndicator(null);
        }
    }

    public final void pushView(Displayable view) {
        if (view != null) {
            // Every pushed view reports its commands here, and a CommandForm is also handed this
            // handler through setListener.
            view.setCommandListener(this);
            if (view instanceof CommandForm) {
                ((CommandForm)view).setListener(this);
            }
        }
        viewStack.push(view);
    }

    public final Displayable goBack() {
        // popView already returns the new top, which is shown without being pushed again.
        Displayable view = popView();
        if (view != null) {
            display(view, false);
        }
        return view;
    }

    public final Displayable popView() {
        Displayable view = null;

        if (viewStack.size() > 0) {
            view = (Displayable)viewStack.pop();
        }
        // The leaving view gets onUpdate before the new top is returned; a null from an empty
        // stack skips this.
        if (view instanceof CommandForm) {
            ((CommandForm)view).onUpdate();
        }
        if (viewStack.size() > 0) {
            return (Displayable)viewStack.peek();
        } else {
            Log.debug("[ViewHandler.displayPrevious] no more views in stack");
            return null;
        }
    }

    public final Displayable currentView() {
        if (viewStack.size() == 0) {
            return null;
        }
        return (Displayable)viewStack.peek();
    }

    public final Displayable previousView() {
        if (viewStack.size() < 2) {
            return null;
        }
        // The view just below the top, e.g. with stack [A, B, C] it returns B.
        return (Displayable)viewStack.elementAt(viewStack.size() - 2);
    }

    public final void commandAction(final Command c, final Displayable d) {
        final IdCommand idc = (IdCommand)(c == Alert.DISMISS_COMMAND ? alertCommand : c);
        final short id = idc.getCommandId();
        // Screen commands pass a null item, while the item overload below passes a null
        // displayable.
        commandHandler.enqueue(id, null, d);
    }

    public final void commandAction(final Command c, final Item item) {
        final IdCommand idc = (IdCommand)c;
        final short id = idc.getCommandId();
        commandHandler.enqueue(id, item, null);
    }

    public final void showAlertWithCommand(final String title,
                                           final String text,
                                           final AlertType type,
                                           final short navKey) {
        final Alert a = new Alert(null,
                text, null, type);
        // On timeout the alert sends the dismiss command, which commandAction maps back to
        // alertCommand, so navKey is dispatched whether the user presses the command or not.
        a.setTimeout(3000);
        alertCommand = new IdCommand(navKey, (short) 12, Command.OK, 1);
        a.addCommand(alertCommand);
        a.setCommandListener(this);
        displayAlert(a);
    }

    public final void showTimedAlert(final String title,
                                     final String text,
                                     final AlertType type) {
        final Alert a = new Alert(null,
                text, null, type);
        a.setTimeout(3000);
        displayAlert(a);
    }

    public final void showDefaultAlert(int lblOK, int lblNOK, short cmdOK, short cmdNOK) {
        showConfirm(null,
                TextResources.getString(76),
                (short) 54, (short) 55);
    }

    public final void showConfirm(final String title,
                                  final String text,
                                  final short confirmId,
                                  final short cancelId) {
        final Alert a = new Alert(title, text, null, null);
        // FOREVER keeps the confirm up until one of its two commands, each carrying the caller's
        // id, is chosen.
        a.setTimeout(Alert.FOREVER);
        a.setCommandListener(this);
        a.addCommand(new IdCommand(confirmId, (short) 20, Command.OK, 1));
        a.addCommand(new IdCommand(cancelId, (short) 11, Command.CANCEL, 1));
        displayAlert(a);
    }

    public final Alert showProgressAlert(final String title, final String text, final short commandId) {
        final Alert a = new Alert(null, text, null, null);
        a.setTimeout(Alert.FOREVER);
        // The cancel command carries the caller's id; the alert is returned so the caller keeps a
        // handle on it.
        a.addCommand(new IdCommand(commandId, (short) 3, Command.CANCEL, 1));
        a.setCommandListener(this);
        try {
            a.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        } catch (IllegalArgumentException e) {
            // MicroEmulator 2.0.4 refuses every gauge as an alert indicator; the alert goes without it.
        }
        displayAlert(a);
        return a;
    }

    private void displayAlert(final Alert a) {
        // An alert needs a view to return to, so an empty stack throws IllegalStateException to
        // the caller.
        if (viewStack.size() == 0) {
            throw new IllegalStateException();
        }
        final Displayable current = (Displayable)viewStack.peek();
        try {
            clearAlert();
            // Shows the alert and then returns to the top view once it is dismissed.
            display.setCurrent(a, current);
        } catch (Exception e) {
            Log.error("ViewHandler.displayAlert failed", e);
        }
    }

    public final void redisplay() {
        // Needs a non-empty stack; otherwise peek throws EmptyStackException before the try is
        // reached.
        final Displayable current = (Displayable)viewStack.peek();
        try {
            showView(current);
            restoreFocus(current);
        } catch (Exception e) {
            Log.error("ViewHandler.redisplay failed", e);
        }
    }

    private final void showView(Displayable view) {
        // Every screen change clears any alert first, so a replaced alert stops sending commands.
        clearAlert();
        display.setCurrent(view);
    }

    private final void restoreFocus(Displayable view) {
        if (view instanceof CommandForm) {
            final CommandForm form = (CommandForm)view;
            final Item item = form.getItem();
            if (item != null) {
                setCurrentItem(item);
            }
        }
    }

    /**
     * Package-level access to the app listener of a given handler.
     */
    static ItemCommandListener2 getApp(ViewHandler handler) {
        return handler.app;
    }
}
