/*
 * A form with one text field where the save command is shown only while the field holds text. It
 * listens to its own item changes: typing adds saveCommand and clearing the field removes it
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.appl.sa.upload.Texts;

/**
* Form that asks for a name.
*/
public final class NameInputForm
    extends Form
    implements ItemStateListener
{
    private TextField nameField;
    private Command saveCommand;
    private String name = null;

    public NameInputForm(String title)
    {
        super(Texts.get(66));
        nameField = new TextField(Texts.get(93), null, 100, TextField.ANY);
        setItemStateListener(this);
        append(nameField);
        // Created here but added only once the field gets text in itemStateChanged.
        saveCommand = new ActionCommand((short) 29, (short) 2, 4, 1);
        addCommand(new ActionCommand((short) 1, (short) 3, 2, 1) );
    }

    public final String getName()
    {
        return name;
    }

    public final String getNameText()
    {
        return nameField.getString();
    }

    public final void itemStateChanged(Item item)
    {
        if (item == nameField)
        {
            // Runs on each edit, so deleting the last character takes the save command off the
            // form.
            if (nameField.getString().length() == 0)
                removeCommand(saveCommand);
            else
                addCommand(saveCommand);
        }
    }

}
