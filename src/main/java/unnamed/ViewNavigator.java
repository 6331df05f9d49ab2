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

import com.nokia.mid.appl.sa.upload.TextResources;
import com.nokia.mid.appl.sa.upload.UploadApp;

/**
 * This class is the main navigation hub for the
 * MIDlet and handles the user interface.
 */
public final class ViewNavigator implements CommandListener, ItemCommandListener {

	static boolean rightToLeft = false;

	private static ViewNavigator instance;

	public static void init(Display display,
			  UploadApp app) {
		// A second init() keeps the existing view stack and command router, replacing only the app
		// and display.
		if (instance == null) {
			instance = new ViewNavigator(display, app);
		} else {
			instance.app = app;
			instance.display = display;
		}
		// The flag is read again on every init(), so a changed setting applies on the next start.
		if ("1".equals(Settings.getValue(16))) {
			rightToLeft = true;
		} else {
			rightToLeft = false;
		}
		// Runs on both paths so the theme is applied to the display in use now.
		instance.setDisplay(display);
	}
	
	public static ViewNavigator getInstance() {
		return instance;
	}

	private Display display;
	private Stack views;
	private UploadApp app;
	private CommandRouter commandDispatcher;
	private ActionCommand alertCommand;

	/**
	 * @param display
	 *            The Display
	 * @param app
	 *            The application
	 */
	private ViewNavigator(Display display,
			  UploadApp app) {
		this.display = display;
		this.app = app;
		views = new Stack();
		commandDispatcher = new CommandRouter(this);
	}

	public final void setDisplay(Display display) {
		this.display = display;
		Theme.apply(display);
	}

	/**
	 * Releases all resources.
	 */
	public final void destroy() {
		// Each pop() releases a Navigable view before the stack is emptied.
		while (!views.isEmpty()) {
			pop();
		}
		commandDispatcher.reset();
		// After this getInstance() returns null until init() is called again.
		ViewNavigator.instance = null;
	}

	/**
	 * Displays the view. Brings the given view into the canvas.
	 * 
	 * @param displayable
	 *            The view to be displayed
	 * @param newView
	 * 			  If true pushes the view on stack
	 */
	public final void show(Displayable displayable, boolean newView) {
		Log.debug("[ViewHandler.display] begin, newView", newView);
		if (newView) {
			// Add the view to the stack
			push(displayable); // registers the navigator as the view's commandListener
		}
		// Only the very first view pushed is shown inside a try, so a failure there is logged, not
		// thrown.
		if (newView == true && views.size() == 1) {

			try {
				// Set the view in the canvas
				setView(displayable);
			} catch (Exception e) {
				Log.error("[ViewHandler.display] failed", e);
			}
		} else {
			// Set the view in the canvas
			setView(displayable);
		}

		// If the view is a navigable we will set the focused item
		focusItem(displayable);
	}

	/**
	 * Sets the item to receive the focus. If the item is not
	 * on a form the operation will be ignored.
	 * 
	 * @param item
	 * @return whether setting the item succeeded.
	 */
	public final boolean setCurrentItem(Item item) {
		try {
			// An alert on screen loses its listener and indicator before focus moves away from it.
			resetAlert();
			display.setCurrentItem(item);
			return true;
		} catch (IllegalStateException e) {
			Log.error("[ViewHandler.setCurrentItem] item not in a form");
			return false;
		}

	}

	/**
	 * Make sure that the current alert is reset to not respond anymore.
	 */
	private void resetAlert() {
		Displayable current = display.getCurrent();
		if (current instanceof Alert) {
			Alert alert = ((Alert) current);
			// With the listener detached, a late alert command or timeout cannot dispatch into the
			// router.
			alert.setCommandListener(null);
			alert.setIndicator(null);
		}
	}

	/**
	 * Pushes the given view on the stack.
	 * 
	 * Sets the navigator as the view's commandListener
	 * 
	 * @see Displayable
	 * @param displayable
	 *            The view that will be added to the stack
	 */
	public final void push(Displayable displayable) {
		
		if (displayable != null) {
			// register as a commandListener
			displayable.setCommandListener(this);
			if (displayable instanceof Navigable) {
				Navigable nav = (Navigable) displayable;
				nav.setNavigator(this);
			}
		}
		// A null view is pushed too; it is just not registered.
		views.push(displayable);
	}

	/**
	 * Displays the previous view in the stack.
	 * 
	 * Pops the current view from the screen stack and
	 * displays the view below it.
	 * 
	 * @return the displayed view, null if none is left
	 */
	public final Displayable returnToPrevious() {
		Displayable previous = null;
		// On an empty or single-view stack pop() returns null and nothing is shown.
		if ((previous = pop()) != null) {
			show(previous, false);
		}
		return previous;
	}

	/**
	 * Pop the view in the stack.
	 * 
	 * Pops the current view from the screen stack and
	 * releases it.
	 * 
	 * @return the view now on top of the stack, null if none is left
	 */
	public final Displayable pop() {
		Displayable current = null;
		if (views.size() > 0) {
			current = (Displayable) views.pop();
		}
		// Release happens before the next view is returned, so the popped view must not be reused.
		if (current instanceof Navigable) {
			Navigable nav = (Navigable) current;
			nav.release();
		}
		if (views.size() > 0) {
			return (Displayable) views.peek();
		}
		Log.debug("[ViewHandler.displayPrevious] no more views in stack");
		return null;
	}

	/**
	 * @return the current view, null if no views are in the stack.
	 */
	public final Displayable currentView() {
		if (this.views.size() == 0) {
			return null;
		} else {
			return (Displayable) views.peek();
		}
	}

	/**
	 * @return the last previous view, null if no previous view.
	 */
	public final Displayable previousView() {
		if (views.size() < 2) {
			return null;
		} else {
			return (Displayable) views.elementAt(views.size() - 2);
		}
	}

	/**
	 * Dispatch a command; @see CommandListener
	 * 
	 * @param c
	 *            Command
	 * @param d
	 *            Displayable where the action was fired.
	 */
	public final void commandAction(Command c, Displayable d) {
		// Every command reaching this listener must be an ActionCommand, or the cast throws; the
		// dismiss command that a timed alert of showAlert sends stands for that alert's command.
		ActionCommand command = ((ActionCommand) (c == Alert.DISMISS_COMMAND ? alertCommand : c));
		short action = command.getId();
		commandDispatcher.dispatch(action, null, d);
		
	}

	/**
	 * Dispatch a command; @see ItemCommandListener
	 * 
	 * @param c
	 *            Command
	 * @param i
	 *            item where the action was fired.
	 */
	public final void commandAction(Command c, Item i) {

		ActionCommand command = ((ActionCommand) c);
		short action = command.getId();
		// Item commands pass the item and a null displayable, letting the router tell the two
		// sources apart.
		commandDispatcher.dispatch(action, i, null);
		
	}

	/**
	 * Create an alert with the specified text and
	 * display it.
	 * 
	 * @param title
	 * @param text
	 * @param type
	 * @param id
	 */
	public final void showAlert(String title, String text, AlertType type, short id) {
		Alert alert = new Alert(null, text, null, type);
        // Timed for 3000 ms; the added command carries the caller's id to the router.
        alert.setTimeout(3000);
        alertCommand = new ActionCommand(id, (short) 11, 4, 1);
        alert.addCommand(alertCommand);
        alert.setCommandListener(this);
		displayAlert(alert);
	}

	/**
	 * Create an alert with the specified text and
	 * display it.
	 * 
	 * @param title
	 * @param text
	 * @param type
	 */
	public final void showTimedAlert(String title, String text, AlertType type) {
		Alert alert = new Alert(null, text, null, type);
		alert.setTimeout(3000);
		displayAlert(alert);
	}
	
	/**
	 * Create the remove confirm dialog and display it.
	 * 
	 * @param titleId
	 * @param messageId
	 * @param cancelID
	 * @param confirmID
	 */
	public final void showConfirm(int titleId, int messageId, short cancelID, short confirmID) {
		// The title, message and command ID parameters are not used; text 73 and IDs 54 and 55 are
		// fixed.
		String title = null;
		String message = TextResources.get(73);
		showConfirmDialog(title, message, (short) 54, (short) 55);
	}
	
	/**
	 * Create a confirm dialog with the specified text and
	 * display it.
	 * 
	 * @param title
	 * @param text
	 * @param left
	 * @param right
	 */
	public final void showConfirmDialog(String title, String text, short left, short right) {
		Alert alert = new Alert(title, text,
				null, null);
        // FOREVER keeps the dialog up until one of its two commands is chosen.
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        alert.addCommand(new ActionCommand(left,
    			(short) 19, 4, 1));
        alert.addCommand(new ActionCommand(right,
    			(short) 10, 3, 1));
		displayAlert(alert);
	}
	
	/**
	 * Create a progress message, display it and return it.
	 * 
	 * @param title
	 * @param text
	 * @param id
	 * @return Alert
	 */
	public final Alert showProgress(String title, String text, short id) {
		Alert alert = new Alert(null, text, null, null);
		alert.setTimeout(Alert.FOREVER);
		alert.addCommand(new ActionCommand(id, (short) 4, 3, 1));
		alert.setCommandListener(this);
		// An indefinite, continuously running gauge shows activity with no known end.
		alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE,
				Gauge.CONTINUOUS_RUNNING));
	
		displayAlert(alert);
		return alert;
	}
	
	/**
     * Displays the alert on top of current view
     * @param alert to be displayed
     */
    private void displayAlert(Alert alert) {
    	// An alert needs a view to return to, so the stack must hold at least one.
    	if (views.size() == 0) {
    		throw new IllegalStateException();
    	}
    	
    	// Set the view in the canvas
    	Displayable current = (Displayable) views.peek();
    	
    	try {
			// The previous alert is detached first so it cannot react after being replaced.
			resetAlert();
			display.setCurrent(alert, current);
		} catch (Exception e) {
			Log.error("ViewHandler.displayAlert failed", e);
		}
    }

	/**
	 * Reactivates the current view.
	 */
	public final void redisplay() {
		// Throws EmptyStackException outside the try if no view is on the stack.
		Displayable current = (Displayable) views.peek();
		try {
			// Set the view in the canvas
			setView(current);
			// If the view is a navigable we will set the focused item
			focusItem(current);
		} catch (Exception e) {
			Log.error("ViewHandler.redisplay failed", e);
		}
	}

	/**
	 * Displays the view to the display
	 * 
	 * @param displayable
	 */
	private void setView(Displayable displayable) {
		
		resetAlert();
		
		display.setCurrent(displayable);
	}

	/**
	 * Try to set the correct item to focus.
	 * 
	 * @param displayable
	 */
	private void focusItem(Displayable displayable) {
		Item item = null;
		if (displayable instanceof Navigable) {
			Navigable view = (Navigable) displayable;
			// Focus is set only when the view reports a focus item.
			if ((item = view.getFocusItem()) != null) {
				setCurrentItem(item);
			}
		}
	}

	/**
	 * Returns the application of the given navigator.
	 * 
	 * @param navigator
	 * @return the application
	 */
	static UploadApp getApp(ViewNavigator navigator) {
		return navigator.app;
	}
	
}
