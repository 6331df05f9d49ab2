/*
 * Keeps one replaceable command, picked from a two-bit flag set, plus an exit command that is
 * shown only while the form has items. Bit 1 is driven by setFlag and bit 2 by whether the
 * inherited state is non-zero; both paths go through updateCommands, which swaps the command and
 * the layout.
 */
package unnamed;

public final class ProfileForm extends BaseItem
{
    private static final short[] COMMAND_TYPES =
    {
        1,
        2,
        3,
        4,
    };

    private ActionCommand exitCommand;
    private ActionCommand currentCommand;

    /**
     * Bit 1 comes from setFlag and bit 2 from a non-zero state; 0 selects the start command.
     */
    private int flags;


    public ProfileForm ()
    {
        super((short) 84, true, COMMAND_TYPES, true);
        this.flags = 0;
        // Builds the start command and layout before anything else runs, since currentCommand is
        // null until the first updateCommands.
        updateCommands(1, false);
        this.exitCommand =
            new ActionCommand((short) 11, (short) 100, 4, 1);
        setLayout((short) -1, (short) 11);
    }


    protected final void onSizeChanged ()
    {
        super.onSizeChanged();
        // The command is only shown while the list has items.
        int size = size();
        if (size > 0)
        {
            addCommand(this.exitCommand);
        }
        else
        {
            removeCommand(this.exitCommand);
        }
    }


    protected final void onStateChanged ()
    {
        super.onStateChanged();
        updateCommands(2, this.state != 0);
    }


    public final void setFlag (boolean state)
    {
        updateCommands(1, state);
    }


    /**
     * Sets or clears the given bit, removes the old command, then adds one new command, so only
     * one is ever attached. Bit 2 wins over bit 1: with flags 1, updateCommands(2, true) gives
     * flags 3 and takes the first branch.
     */
    private final void updateCommands (int flag, boolean state)
    {
        if (state)
        {
            this.flags |= flag;
        }
        else
        {
            this.flags &= ~flag;
        }
        if (this.currentCommand != null)
        {
            removeCommand(this.currentCommand);
        }
        // Replace the command depending on the flags set.
        if ((this.flags & 2) > 0)
        {
            this.currentCommand =
                new ActionCommand((short) 36, (short) 91, 2, 1);
            setLayout((short) 12, (short) 11);
        }
        else if ((this.flags & 1) > 0)
        {
            this.currentCommand =
                new ActionCommand((short) 12, (short) 88, 2, 1);
            setLayout((short) 12, (short) 11);
        }
        // Start state.
        else
        {
            this.currentCommand =
                new ActionCommand((short) 1, (short) 88, 2, 1);
            setLayout((short) -1, (short) 11);
        }
        addCommand(this.currentCommand);
    }

}
