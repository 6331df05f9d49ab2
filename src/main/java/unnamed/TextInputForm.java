/*
 * A form with one text field of up to 100 characters. It listens to its own field and shows the
 * submit command only while the field holds text. getText reads the field's current contents.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.Messages;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class TextInputForm extends Form implements ItemStateListener {

    private Command submitCommand;
    private TextField inputField;
    private String value = null;

    public TextInputForm(String title) {
        super(Messages.getString(48));

        inputField = new TextField(Messages.getString(75), null, 100, TextField.ANY);

        setItemStateListener(this);

        append(inputField);

        // The submit command is created here but is added only when text is typed.
        submitCommand = new ActionCommand((short) 29, (short) 87, 4, 1);

        addCommand(new ActionCommand((short) 1, (short) 88, 2, 1));
    }

    public final String getValue() {
        return value;
    }

    public final String getText() {
        return inputField.getString();
    }

    public final void itemStateChanged(Item item) {
        if (item == inputField) {
            // Clearing the field removes the command again, so an empty entry cannot be submitted.
            if (inputField.getString().length() == 0) {
                removeCommand(submitCommand);
            } else {
                addCommand(submitCommand);
            }
        }
    }
}
