package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Implicit list for choosing a sort mode.
 */
public final class SortModeList extends List {
    /**
     * List element index to sort mode mapping
     */
    private short[] sortModes;

    /**
     * Construct a new <code>SortModeList</code> instance.
     * 
     * @param sortModes List of sort mode IDs allowed
     */
    public SortModeList(short[] sortModes) {
        // Each row appended below has the same position as its ID in sortModes, so getSortMode()
        // can index the array by the selected row.
        super(TextResources.getString(91), Choice.IMPLICIT);

        this.sortModes = sortModes;

        for (int i = 0; i < sortModes.length; ++i) {
            short sortMode = sortModes[i];
            int rsrcID;

            switch (sortMode) {
            case 1:
                rsrcID = 94;
                break;
            case 2:
                rsrcID = 92;
                break;
            case 3:
                rsrcID = 93;
                break;
            case 4:
                rsrcID = 95;
                break;
            default:
                // Any ID other than 1 to 4 stops construction, so every row always has a matching
                // sort mode.
                throw new IllegalArgumentException("Invalid sort mode: " + sortMode);
            }

            append(TextResources.getString(rsrcID), null);
        } // end foreach sort mode

        setSelectCommand(new IdCommand((short) 5, (short) 91, Command.OK, 1));
        addCommand(new IdCommand((short) 1, (short) 2, Command.BACK, 1));
    }

    /**
     * Return the sort mode for the selected element.
     * 
     * @return The selected sort mode ID.
     */
    public final short getSortMode() {
        // With no rows, getSelectedIndex() returns -1 and this lookup throws
        // ArrayIndexOutOfBoundsException.
        return sortModes[getSelectedIndex()];
    }

} // end public class SortModeList
