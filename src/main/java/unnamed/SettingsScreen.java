package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A file list screen with a mode command whose kind depends on two state
 * flags, and a command that is only offered while the list has entries.
 */
public final class SettingsScreen extends FileListBase {

    /**
     * The menu ids passed to the list
     */
    private static final short[] MENU_IDS = {1, 2, 3, 4};
    /**
     * The command that depends on the current flags
     */
    private ActionCommand modeCommand;
    /**
     * The command offered only while the list is not empty
     */
    private ActionCommand deleteCommand;
    /**
     * The bitmask of states that decides which mode command is shown
     * (1: set with setMode(), 2: set when the list reports active entries)
     */
    private int flags = 0;

    public SettingsScreen() {
        super((short) 102, true, MENU_IDS,
                true);

        // Starts with flag 1 cleared, which also creates the first mode command.
        updateFlags(1, false);

        deleteCommand = new ActionCommand((short) 11,
                                          (short) 15,
                                          Command.OK, 1);
        // The same pending command as in the no-flags case is set again.
        setPendingCommand((short) -1, (short) 11);
    }

    protected final void onContentChanged() {
        super.onContentChanged();
        // The delete command is offered only while the list has entries.
        if (size() > 0) {
            addCommand(deleteCommand);
        } else {
            removeCommand(deleteCommand);
        }
    }

    protected final void onStateChanged() {
        super.onStateChanged();
        // Flag 2 follows whether the list has active entries.
        updateFlags(2, activeCount != 0);
    }

    /**
     * A wrapper for changing the mode
     */
    public final void setMode(boolean value) {
        updateFlags(1, value);
    }

    /**
     * Sets or clears the given flag and replaces the mode command (and the
     * pending command) according to the resulting flags.
     */
    private final void updateFlags(int id, boolean value) {
        if (value) {
            flags |= id;
        } else {
            flags &= ~id;
        }
        // The previous mode command is removed first, so exactly one mode command is shown at any
        // time.
        if (modeCommand != null) {
            this.removeCommand(modeCommand);
        }
        // Flag 2 takes precedence over flag 1 when both are set.
        if ((flags & 2) > 0) {
            modeCommand = new ActionCommand((short) 36,
                                (short) 6,
                                Command.BACK, 1);
            this.setPendingCommand((short) 12,
                                   (short) 11);
        } else if ((flags & 1) > 0) {
            modeCommand = new ActionCommand((short) 12,
                                (short) 3, Command.BACK, 1);
            this.setPendingCommand((short) 12, (short) 11);
        } else {
            modeCommand = new ActionCommand((short) 1,
                                (short) 3, Command.BACK, 1);
            this.setPendingCommand((short) -1, (short) 11);
        }
        addCommand(modeCommand);
    }
}
