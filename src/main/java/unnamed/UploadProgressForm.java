/*
 * Builds the upload status screen: a rendered header with the provider title and login, three icon
 * rows, a spacer filling the rest of the height, and an optional progress bar at the end.
 * commandCodes holds pairs: the even entry is the message id for a row's label and the odd entry
 * is the command id attached to that row. setPendingCount rewrites the pending row's label, and
 * setProgress adds, redraws or removes the bar.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.ImageScaler;
import com.nokia.mid.appl.sa.upload.Messages;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;

public final class UploadProgressForm extends FormBase {
    private static final short[] commandCodes = {83, 22, 85, 23, 30, 24};
    private static final String[] iconPaths = {"/upload.png", "/view.png", "/pending.png"};

    private ImageItem progressItem;
    private Image progressImage;
    private int progressIndex;

    public UploadProgressForm(ServiceEntry entry) {
        super((short)43, false, null, false);

        int totalHeight = 0;
        ImageItem header = createHeaderItem(entry);
        this.append(header);
        totalHeight += header.getMinimumHeight() + 4;

        // i takes the values 0, 2 and 4, so row i/2 uses iconPaths[i/2], label commandCodes[i] and
        // command commandCodes[i+1].
        for (int i = 0; i < commandCodes.length; i += 2) {
            ListItem item = new ListItem(this, true, 1);
            int width = item.getIconWidth();
            int height = item.getIconHeight();
            Image icon = ImageScaler.scaleResourceImage(iconPaths[i / 2], width, height, true);
            item.setIcon(icon);
            item.setText(new String[]{Messages.getString(commandCodes[i])});
            item.addCommand(new Command2(commandCodes[i + 1], (short)102, 8, 1));
            item.setItemCommandListener(this);
            this.addListItem(item);
            totalHeight += item.getMinContentHeight() + 4;
        }

        // Each item adds its height plus 4, with 9 more at the end. For example, a 40 high header
        // and three 30 high rows give 44+102+9=155, which leaves a 165 high spacer on a 320 high
        // form.
        totalHeight += 9;
        Spacer spacer = new Spacer(getWidth(), getHeight() - totalHeight);
        spacer.setLayout(Item.LAYOUT_EXPAND);
        this.append(spacer);

        this.setProgress(-1);
        this.addCommand(new Command2((short)3, (short)92, 7, 1));
        this.addCommand(new Command2((short)26, (short)93, 1, 1));
        this.addCommand(new Command2((short)25, (short)103, 1, 2));
        this.addCommand(new Command2((short)47, (short)57, 1, 3));
    }

    /**
     * Expects the third row at index 3, after the header at 0. Zero or less shows message 30;
     * otherwise message 31 is formatted with the count, so 5 passes "5".
     */
    public final void setPendingCount(int count) {
        ListItem item = (ListItem)get(3);
        if (count <= 0) {
            item.setText(new String[]{Messages.getString(30)});
        } else {
            item.setText(new String[]{Messages.getFormattedString(31, new String[]{Integer.toString(count)})});
        }
    }

    public final void updateSummary(ServiceEntry entry, int count) {
        set(0, createHeaderItem(entry));
        setPendingCount(count);
    }

    /**
     * -1 removes the bar; any other value must be 0 to 100. The bar is a form-wide 5 pixel high
     * image appended once and then redrawn in place. progressIndex is only valid while nothing is
     * inserted before it.
     */
    public final void setProgress(int percent) {
        if (percent == -1) {
            if (progressItem != null) {
                delete(progressIndex);
            }
            progressIndex = -1;
            progressItem = null;
        } else {
            if (progressItem == null) {
                progressItem = new ImageItem(null, null, Item.LAYOUT_EXPAND, null);
                progressImage = Image.createImage(getWidth(), 5);
                progressIndex = append(progressItem);
            }

            if (percent < 0 || percent > 100) {
                throw new IllegalArgumentException();
            }

            Graphics g = progressImage.getGraphics();
            BorderRenderer.drawProgressBar(g, 0, 0, progressImage.getWidth(), percent);
            progressItem.setImage(progressImage);
        }
    }

    /**
     * Paints a ListItem into an offscreen image filled with display colour 2, keeping only its low
     * 24 bits, and shows that image. The third text slot is left null.
     */
    private ImageItem createHeaderItem(ServiceEntry entry) {
        ListItem listItem = new ListItem(this, true, 2);
        listItem.setText(new String[]{AppPreferences.getInstance().getProvider().getTitle(), entry.getLogin(), null});

        int width = listItem.getIconWidth();
        int height = listItem.getIconHeight();
        Image icon = ProviderDescriptor.loadProviderIcon(width, height);
        listItem.setIcon(icon);

        ImageItem headerItem = new ImageItem(null, null, Item.LAYOUT_EXPAND, null);
        int imageWidth = listItem.getMinimumWidth();
        int imageHeight = listItem.getMinimumHeight();
        int backgroundColor = DisplayHolder.getColor(2) & 0xFFFFFF;
        Image headerImage = DirectUtils.createImage(imageWidth, imageHeight, backgroundColor);
        Graphics g = headerImage.getGraphics();
        listItem.paint(g, imageWidth, imageHeight);
        listItem.paintText(g);
        headerItem.setImage(headerImage);

        return headerItem;
    }
}
