/*
 * A form that asks for a single text input. The caller's text is stored for later retrieval
 * through getText, and the typed value is read with getInput. The submit command appears only
 * while the field is non-empty, because the form listens to its own item changes. The back
 * command's id depends on whether the shared TagList is empty.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

public final class PostForm extends Form implements ItemStateListener {

    private Command submitCommand;
    private TextField urlField;
    private String text = null;

    public PostForm(String text) {
        super(TextResources.getString(66));
        this.text = text;
        urlField = new TextField(TextResources.getString(97), null, 100, TextField.ANY);
        setItemStateListener(this);
        append(urlField);

        // Submit is created here but added only once the field holds text.
        submitCommand = new IdCommand((short) 29, (short) 82, Command.OK, 1);

        int cmdId = 1;
        // The back command gets id 56 instead of 1 when there are no tags.
        if (TagList.getInstance().isEmpty()) {
            cmdId = 56;
        }
        Command backCommand = new IdCommand((short) cmdId, (short) 2, Command.BACK, 1);
        addCommand(backCommand);
    }

    public final String getText() {
        return text;
    }

    public final String getInput() {
        return urlField.getString();
    }

    public final void itemStateChanged(Item item) {
        if (item == urlField) {
            // Clearing the field removes submit again, so an empty input can never be submitted.
            if (urlField.getString().length() == 0) {
                removeCommand(submitCommand);
            } else {
                addCommand(submitCommand);
            }
        }
    }
}
