/*
 * Base Form that forwards item commands to a listener set through setCommandListener, and holds a
 * current item and an empty onShow hook for subclasses to use.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

abstract class BaseForm extends Form implements ItemCommandListener {
    private ItemCommandListener commandListener;
    private Item currentItem;

    BaseForm(String title) {
        super(title);
    }

    public void commandAction(Command command, Item item) {
        // With no listener set, commands are silently dropped.
        if (commandListener != null) {
            commandListener.commandAction(command, item);
        }
    }

    public final void setCommandListener(ItemCommandListener listener) {
        commandListener = listener;
    }

    public void onShow() {
    }

    public final void setCurrentItem(Item item) {
        currentItem = item;
    }

    public final Item getCurrentItem() {
        return currentItem;
    }
}
