/*
 * Lists the files of an UploadEntry that are still waiting to upload, each with a wait placeholder
 * preview, and titles the form with the current file number and the total. onProgress keeps the
 * list in step: on type 2 it trims finished items from the front and refreshes the title, and on
 * type 1 it only refreshes the first item's view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.nokia.mid.appl.sa.upload.DateTools;
import com.nokia.mid.appl.sa.upload.ImageScaler;
import com.nokia.mid.appl.sa.upload.Messages;

public final class VersionListForm extends UploadItemView implements ProgressListener {
    private UploadEntry model;

    public VersionListForm(UploadEntry model, boolean extraCommand) {
        super((short) 84, null);
        this.model = model;
        this.updateTitle();
        if (extraCommand) {
            this.addCommand(new ActionCommand((short)40, (short)38, 4, 1));
        }

        this.addCommand(new ActionCommand((short)39, (short)89, 3, 1));
        Vector<UserProfile> files = model.getFiles();
        int uploaded = model.getFilesUploaded();
        // Items start at index getFilesUploaded, so that count cannot exceed the size of the file
        // list.
        if (uploaded > files.size()) {
            throw new IllegalStateException();
        }

        Image image = ImageScaler.loadResourceImage("/qgn_list_large_image_wait.png");

        for (int i = uploaded; i < files.size(); ++i) {
            UserProfile file = files.elementAt(i);
            GalleryItem item = this.createItem(file, null);
            item.setPreview(image);
            item.loadDetails();
            this.addItem(item);
        }

        if (this.size() > 0) {
            this.updateView(model, (ListItem) this.get(0));
        }

    }

    public final UploadEntry getModel() {
        return this.model;
    }

    private final void updateTitle() {
        String title = Messages.getString(81);
        // The shown number is one past the uploaded count, e.g. 2 of 5 done gives "3" and "5".
        String formatted = DateTools.fillTemplate(new String[] {"%0U", Integer.toString(this.model.getFilesUploaded() + 1), "%1U", Integer.toString(this.model.getFilesTotal())}, title);
        this.setTitle(formatted);
    }

    public final void onProgress(byte type, byte errorType, UploadEntry model) {
        if (this.model.equals(model)) {
            if (type == 2) {
                this.stopAnimation();
                int items = this.size();

                int expItems;
                // Items are removed from index 0 until the count matches the files left, e.g.
                // total 5 and uploaded 3 keep two items.
                for (expItems = model.getFilesTotal() - model.getFilesUploaded(); items > expItems; --items) {
                    this.deleteItem(0);
                }

                this.updateTitle();
                if (this.size() > 0) {
                    this.updateView(model, (ListItem) this.get(0));
                }
            } else if (type == 1 && this.size() > 0) {
                this.updateView(model, (ListItem) this.get(0));
            }

        }
    }
}
