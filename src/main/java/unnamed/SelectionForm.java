/*
 * A file list screen with an extra command shown only while the list is not empty, plus a
 * back-type mode command whose id and label depend on two flags: whether all items are checked and
 * whether any are selected. applyModeFlag sets or clears one flag, swaps in the matching mode
 * command and sets the matching pending command pair. The selected flag takes precedence over the
 * all-checked flag.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class SelectionForm extends FileListScreen {

    private static final short[] modeIds = new short[] {
        1,
        2,
        3,
        4
    };

    // bit 1: all items checked, bit 2: some items selected
    private int modeFlags = 0;
    private IdCommand modeCommand;
    private IdCommand moreCommand;

    public SelectionForm() {
        super((short) 56, true, modeIds, true);
        applyModeFlag(1, false);
        moreCommand = new IdCommand((short) 11, (short) 16, Command.OK, 1);
        setPendingCommand((short) -1, (short) 11);
    }

    protected final void updateCommands() {
        super.updateCommands();

        // The extra command appears only while the list holds at least one entry.
        if (size() > 0) {
            addCommand(moreCommand);
        } else {
            removeCommand(moreCommand);
        }
    }

    protected final void updateSortCommands() {
        super.updateSortCommands();
        // Recomputes the selected flag from checkedCount whenever the sort commands are refreshed.
        applyModeFlag(2, checkedCount != 0);
    }

    public final void setAllChecked(boolean modeAllChecked) {
        applyModeFlag(1, modeAllChecked);
    }

    private final void applyModeFlag(final int modeFlag, final boolean enable) {
        if (enable) {
            modeFlags |= modeFlag;
        } else {
            modeFlags &= ~(modeFlag);
        }

        if (modeCommand != null) {
            // Drops the old mode command so only one is ever on screen.
            removeCommand(modeCommand);
        }
        if ((modeFlags & 2) > 0) {
            modeCommand = new IdCommand((short) 36, (short) 5, Command.BACK, 1);
            setPendingCommand((short) 12, (short) 11);
        } else if ((modeFlags & 1) > 0) {
            modeCommand = new IdCommand((short) 12, (short) 2, Command.BACK, 1);
            setPendingCommand((short) 12, (short) 11);
        } else {
            modeCommand = new IdCommand((short) 1, (short) 2, Command.BACK, 1);
            setPendingCommand((short) -1, (short) 11);
        }
        addCommand(modeCommand);
    }
}
