/*
 * Shows a multiple-choice ChoiceGroup in a Form, or a single centred text item when there are no
 * options. It keeps the offered commands in step with how many options are selected. Every step
 * that changes the options or their selection ends in updateCommands, including the form's own
 * item-state callback, so the menu matches the current state. Callers read the result back through
 * getSelectedStrings.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.Strings;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

// this class implements a form which contains a set of choices
// the items to show are given by setItems, the selected ones by selectByNames
public final class ChoiceForm extends Form implements ItemStateListener
{
    private Command              clearCommand     ;
    private Command              selectAllCommand ;
    private Command              chooseCommand    ;
    private Command              confirmCommand   ;
    /**
     * One group is reused by every setItems call and refilled in place. It is appended to the form
     * only while it holds at least one option.
     */
    private ChoiceGroup          choices          = new ChoiceGroup(null, Choice.MULTIPLE);
        
    public ChoiceForm(String[] items, String[] selected)
    {
        super(Strings.get(77));
        
        this.setItemStateListener(this);

        this.addCommand(new MenuCommand((short)1, (short)88, 2, 1));
        this.addCommand(new MenuCommand((short)27, (short)47, 4, 2));

        // create commands
        this.clearCommand     = new MenuCommand((short)31, (short)6 , 4, 1);
        // All four commands must exist before setItems runs, because setItems calls
        // updateCommands, which adds and removes these references.
        this.selectAllCommand = new MenuCommand((short)30, (short)21, 4, 3);
        this.chooseCommand    = new MenuCommand((short)9 , (short)45, 4, 10);
        this.confirmCommand   = new MenuCommand((short)10, (short)80, 4, 11);

        this.setItems(items);
        // Runs after setItems because it only walks options that already exist.
        this.selectByNames(selected);

        // Needed because selectByNames changes flags without refreshing the commands.
        this.updateCommands();
    }

    public final void setItems(String[] items)
    {
        // remove all items from this form
        this.deleteAll();

        // remove all options from choicegroup
        this.choices.deleteAll();

        if (items != null)
        {
            for (int i=0; i<items.length; i++)
            {
                this.choices.append(items[i], null);
            }
        }

        // A null array and an empty array both reach this branch.
        if (this.choices.size() == 0)
        {
            StringItem nothingHere = new StringItem(null, Strings.get(50));
            nothingHere.setLayout(Item.LAYOUT_CENTER);
            this.append(nothingHere);
        }
        else
        {
            this.append(this.choices);
        }

        this.updateCommands();
    }

    public final void deselectAll()
    { 
        // The flag array is sized to the current option count, matching the length
        // setSelectedFlags expects.
        this.choices.setSelectedFlags(this.flags(false));
        this.updateCommands();
    }
    
    public final void selectAll()
    {
        this.choices.setSelectedFlags(this.flags(true));
        this.updateCommands();
    }

    private final void updateCommands()
    {
        int count = this.choices.size();
                
        // Removing all four and re-adding only the relevant ones also fixes their order. With no
        // options, none of the four is shown.
        this.removeCommand(this.chooseCommand);
        this.removeCommand(this.confirmCommand);
        this.removeCommand(this.clearCommand);
        this.removeCommand(this.selectAllCommand);

        if (count > 0)
        {
            // if something is selected, allow clearing
            int selected = this.choices.getSelectedFlags(new boolean[count]);
            // With all 3 of 3 selected, choose is left out and only clear, select-all and confirm
            // are offered.
            if (selected == count)
            {
                // everything selected
                this.addCommand(this.clearCommand);     // 1
                this.addCommand(this.selectAllCommand); // 2
                this.addCommand(this.confirmCommand);   // 3
            }
            else if (selected > 0)
            {
                // partially selected
                this.addCommand(this.clearCommand);     // 1
                this.addCommand(this.selectAllCommand); // 2
                this.addCommand(this.chooseCommand);    // 3
                this.addCommand(this.confirmCommand);   // 4
            }
            else
            {
                // nothing selected
                this.addCommand(this.chooseCommand);
            }
        }
    }

    // one flag per choice, all set to the given value
    private final boolean[] flags(boolean setting)
    {
        boolean[] flags = new boolean[this.choices.size()];
        
        for (int i=0; i<flags.length; i++)
        {
            flags[i] = setting;
        }

        return flags;
    }

    /**
     * The platform calls this when the user toggles an option, so the commands track manual
     * changes too.
     */
    public final void itemStateChanged(Item item)
    {
        // check enabled state
        this.updateCommands();
    }

    private void selectByNames(String[] values)
    {
        if (values == null)
        {
            return;
        }

        boolean selected;

        // Each option is compared case-insensitively against every name. Options not named are
        // explicitly deselected, which clears any earlier selection.
        for (int i=0; i<this.choices.size(); i++)
        {
            // check if this choice should be selected
            selected = false;
            for (int j=0; j<values.length; j++)
            {
                if (values[j].equalsIgnoreCase(this.choices.getString(i)))
                {
                    selected = true;
                    break;
                }
            }

            this.choices.setSelectedIndex(i, selected);
        }
    }

    public final String[] getSelectedStrings()
    {
        boolean[] flags = new boolean[this.choices.size()];
        int count = this.choices.getSelectedFlags(flags);
        // The array is sized exactly by the selected count and filled in display order. It is
        // empty when nothing is selected or there are no options.
        String[] selected = new String[count];
        int index = 0;

        for (int i=0; i<flags.length; i++)
        {
            if (flags[i])
            {
                selected[index++] = this.choices.getString(i);
            }
        }

        return selected;
    }
}
