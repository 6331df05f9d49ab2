package unnamed;

import javax.microedition.lcdui.Command;

/**
 * List screen of uploads, which always ends with an empty entry.
 */
public final class EntryListScreen extends ListScreen {

    public EntryListScreen() {
        super((short) 61, false, null, false);

        this.addCommand(new ActionCommand(
                (short) 3,
                (short) 7,
                Command.EXIT, 1));
        this.addCommand(new ActionCommand((short) 19,
                (short) 8,
                Command.SCREEN, 10));
    }

    public final void setUploads(Upload[] locs) {
        clearItems();

        // append the given list
        if (locs != null) {
            for (int loop = 0; loop < locs.length; loop++) {
                // One detail form is added for each upload, in the order given. A null array adds
                // only the empty entry.
                super.addItem(new ItemDetailForm(this,
                        locs[loop]));
            }
        }

        // append the empty entry last
        super.addItem(new ItemDetailForm(this,
                null));
    }

}
