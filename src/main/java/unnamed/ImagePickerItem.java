/*
 * Shows a horizontal strip of thumbnails for an EntryForm, where slot 0 is the add-photo entry and
 * slot i (i > 0) stands for the draft's file i - 1. The form's item array is viewed through a
 * window of visibleCount slots (visibleStart..visibleEnd, both inclusive). Only items inside that
 * window are marked loadable. Left and right keys move the selection by one, slide the window when
 * needed, tell the form which entry is selected and swap the commands. Painting draws each
 * thumbnail through a mask image whose pixels are cached on the owner form.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;

final class ImagePickerItem extends CustomItem {
    private Command addPhotoCommand;
    private Command deleteCommand;
    private Command editCommand;
    private final EntryForm owner;
    private boolean focused;
    /**
     * visibleStart and visibleEnd are inclusive indices into EntryForm.itemsOf(owner).
     */
    private int visibleStart;
    private int visibleEnd;
    private int selectedIndex;
    private final int visibleCount;
    private final int imageWidth;
    private final int imageHeight;

    ImagePickerItem(EntryForm owner) {
        super(null);

        this.owner = owner;

        int imageHeight = EntryForm.workerOf(owner).getHeight();
        int imageWidth = EntryForm.workerOf(owner).getWidth();
        try {
            Image icon = Image.createImage("/add_photo.png");
            // The icon replaces both dimensions when it is taller or wider than the worker's size,
            // so the add-photo image always fits a slot.
            if (icon != null &&  (icon.getHeight() > imageHeight || icon.getWidth() > imageWidth)) {
                imageHeight = icon.getHeight();
                imageWidth = icon.getWidth();
            }
        } catch (Exception e) {
            // keep the default thumbnail size
        }
        this.imageHeight = imageHeight;
        this.imageWidth = imageWidth;

        int imageAndSpacingWidth = (this.imageWidth + 3);
        // 14 pixels on each side are kept for the scroll arrows, which drawScrollIndicator draws
        // 14 pixels wide.
        int maxWidth = owner.getWidth() - 14 - 14;
        // The count rounds up so a slot that is only partly visible still counts. For example,
        // with a width of 240 the usable width is 212: a 50-pixel image with a 3-pixel gap gives
        // 212 / 53 = 4 exactly, and a 60-pixel image gives 212 / 63 = 3 with remainder 23, so also
        // 4.
        visibleCount = maxWidth / imageAndSpacingWidth + (maxWidth % imageAndSpacingWidth == 0 ? 0 : 1);

        setItemCommandListener(owner);

        addPhotoCommand = new IdCommand((short) 33, (short) 18, Command.OK, 1);
        deleteCommand = new IdCommand((short) 34, (short) 79, Command.OK, 14);
        editCommand = new IdCommand((short) 37, (short) 16, Command.OK, 15);

        // selectedIndex is already 0 here, so selectIndex(0) does not call showEntryOn during
        // construction.
        reset();
    }

    public FileItem getSelectedImage() {
        ThumbnailItem item = EntryForm.itemsOf(owner)[selectedIndex];

        // A null item is the add-photo slot, so no file is selected there.
        if(item == null) return null;
        else return item.getFile();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private void selectIndex(int index) {
        // The form gets the newly selected file, or null for slot 0, and the previous index minus
        // 1, which is -1 when the selection leaves slot 0.
        if(index != selectedIndex)
            if(index == 0) EntryForm.showEntryOn(owner, null, selectedIndex - 1);
            else EntryForm.showEntryOn(owner, EntryForm.draftOf(owner).getFile(index - 1), selectedIndex - 1);
        selectedIndex = index;
    }

    public void reset() {
        // reset moves the window back to the start, then the selection, then sets the slot-0
        // command set.
        selectRange(0, visibleCount);
        selectIndex(0);
        updateCommands();
    }

    private void updateCommands() {
        // Slot 0 offers only the add-photo command; any real thumbnail offers save, delete and
        // edit instead.
        if (selectedIndex == 0) {
            removeCommand(deleteCommand);
            removeCommand(editCommand);
            removeCommand(EntryForm.saveCommandOf(owner));
            addCommand(addPhotoCommand);
        } else {
            removeCommand(addPhotoCommand);
            addCommand(EntryForm.saveCommandOf(owner));
            addCommand(deleteCommand);
            addCommand(editCommand);
        }
    }

    public void refresh() {
        repaint();
    }

    private synchronized void selectRange(int start, int range) {
        // A start outside the array leaves the window as it is. An end past the array is clipped:
        // with 6 items, start 3 and range 4 give end 6, which becomes 5.
        if (start < 0 || start >= EntryForm.itemsOf(owner).length) return;

        int end = start + range - 1;
        if (end >= EntryForm.itemsOf(owner).length) end = EntryForm.itemsOf(owner).length - 1;
        visibleStart = start;
        visibleEnd = end;

        // Every item outside the window is switched off and every item inside it is switched on,
        // so at most visibleCount thumbnails are loadable at once.
        for (int i = 0; i < start; ++i) if (EntryForm.itemsOf(owner)[i] != null) EntryForm.itemsOf(owner)[i].setLoadable(false);
        for (int i = end + 1; i < EntryForm.itemsOf(owner).length; ++i) if (EntryForm.itemsOf(owner)[i] != null) EntryForm.itemsOf(owner)[i].setLoadable(false);
        for (int i = start; i <= end; ++i) if (EntryForm.itemsOf(owner)[i] != null) EntryForm.itemsOf(owner)[i].setLoadable(true);

        repaint();
    }

    private void moveSelection(int delta) {
        int newIndex = selectedIndex + delta;

        // Moving past either end of the array is ignored.
        if (newIndex < 0 || newIndex >= EntryForm.itemsOf(owner).length) return;
        // The selection moves one step at a time, so sliding the window by one slot is enough to
        // keep the new selection inside it.
        if (newIndex < visibleStart) {
            selectRange(visibleStart - 1, visibleCount);
        } else if (newIndex > visibleEnd) {
            selectRange(visibleStart + 1, visibleCount);
        }
        selectIndex(newIndex);
        updateCommands();
        repaint();
    }

    protected int getMinContentHeight() {
        // The two extra pixels leave room around thumbnails, which are drawn at y = 1.
        return imageHeight + 2;
    }

    protected int getMinContentWidth() {
        return owner.getWidth();
    }

    protected int getPrefContentHeight(int height) {
        return imageHeight + 2;
    }

    protected int getPrefContentWidth(int width) {
        return owner.getWidth();
    }

    protected void keyRepeated(int keyCode) {
        // Holding a key down repeats the move, just as single presses do.
        keyReleased(keyCode);
    }

    /**
     * Keys without a game action are ignored. When ViewHandler.rightToLeft is set, LEFT and RIGHT are
     * swapped.
     */
    protected void keyReleased(int keyCode) {
        int keyAction;
        try {
            keyAction = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }

        switch (keyAction) {
            case Canvas.RIGHT:
                if (ViewHandler.rightToLeft) moveSelection(-1);
                else moveSelection(1);
                break;
            case Canvas.LEFT:
                if (ViewHandler.rightToLeft) moveSelection(1);
                else moveSelection(-1);
                break;
        }
    }

    protected boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visibleRect_inout) {
        // The first traversal takes focus and accepts it, and the next one gives focus away.
        // Moving between thumbnails is done with keyReleased, not with traversal.
        if (focused) return false;
        focused = true;
        return true;
    }

    protected void traverseOut() {
        focused = false;
    }

    protected void paint(Graphics graph, int width, int height) {
        if (focused) HighlightTool.drawSideHighlight(graph, 0, 0, width);
        // Each arrow shows whether more slots lie to that side of the selection in the whole
        // array, not just in the window.
        if (selectedIndex > 0) drawScrollIndicator(graph, false, width, height);
        if (selectedIndex < EntryForm.itemsOf(owner).length - 1) drawScrollIndicator(graph, true, width, height);

        // The clip leaves out the two 14-pixel arrow columns and a 3-pixel gap beside each, so
        // thumbnails never draw over the arrows.
        graph.setClip(14 + 3, 0, width - 14 - 14 - 6, height);

        if (EntryForm.itemsOf(owner) != null) {
            Image loading = ImageScaler.loadResourceImage("/qgn_list_large_image_wait.png");
            int x, startIndex, endIndex, dx;

            // When the selection sits on the last visible slot and the window is full, the strip
            // is laid out from the right edge backwards, so the selected thumbnail is drawn whole
            // at the right. For example, with width 240 and 50-pixel images, x starts at 240 - 14
            // - 3 - 50 - 1 = 172 and steps left by 53.
            if (selectedIndex == visibleEnd && visibleCount <= EntryForm.itemsOf(owner).length) {
                startIndex = visibleEnd;
                endIndex = visibleStart;
                dx = -1;
                x = width - 14 - 3 - imageWidth - 1;
            } else {
                startIndex = visibleStart;
                endIndex = visibleEnd;
                dx = 1;
                x = 14 + 3 + 1;
            }

            // The loop runs from startIndex to endIndex inclusive, in either direction.
            for (int i = startIndex; i != endIndex + dx; i += dx) {
                Image im;
                if (EntryForm.itemsOf(owner)[i] == null) {
                    im = ImageScaler.loadScaledResource("/add_photo.png", imageWidth, imageHeight, true);
                } else {
                    im = EntryForm.itemsOf(owner)[i].getThumbnail();
                }
                // A thumbnail that is not loaded yet shows the wait image; if that image cannot be
                // loaded either, the slot is left blank.
                if (im == null) im = loading;
                if (im != null) {
                    // With ViewHandler.rightToLeft set, x is mirrored across the item width.
                    if (ViewHandler.rightToLeft) drawMaskedImage(graph, width - x - imageWidth, 1, im);
                    else drawMaskedImage(graph, x, 1, im);
                }
                if (selectedIndex == i) {
                    Image thumbBorder;
                    // The border image starts one pixel left of and above the thumbnail, mirrored
                    // in the same way as the thumbnail for right-to-left.
                    int trueX = ViewHandler.rightToLeft ? width - x - 1 - imageWidth : x - 1;
                    if ((thumbBorder = HighlightTool.getThumbBorder()) != null) {
                        graph.drawImage(thumbBorder, trueX, 0, Graphics.LEFT | Graphics.TOP);
                    }
                }
                x += dx * (imageWidth + 3);
            }
        }
    }

    private final void drawMaskedImage(Graphics graph, int x, int y, Image image) {
        // The mask is loaded once and cached as ARGB pixels on the owner form. If loading fails
        // the cache stays null, so the next call tries again and nothing is drawn this time.
        if (EntryForm.maskPixelsOf(owner) == null) {
            Image mask = null;
            try {
                mask = Image.createImage("/mask.png");
            } catch (IOException e) {
                EntryForm.setMaskPixels(owner, null);
                return;
            }
            EntryForm.setMaskWidth(owner, mask.getWidth());
            EntryForm.setMaskHeight(owner, mask.getHeight());
            EntryForm.setMaskPixels(owner, new int[EntryForm.maskWidthOf(owner) * EntryForm.maskHeightOf(owner)]);
            mask.getRGB(EntryForm.maskPixelsOf(owner), 0, EntryForm.maskWidthOf(owner), 0, 0, EntryForm.maskWidthOf(owner), EntryForm.maskHeightOf(owner));
        }
        // An image larger than the mask in either dimension is not drawn.
        if (image == null || image.getWidth() > EntryForm.maskWidthOf(owner) || image.getHeight() > EntryForm.maskHeightOf(owner)) return;

        int[] pixels = new int[EntryForm.maskWidthOf(owner) * EntryForm.maskHeightOf(owner)];
        // The image is centred inside a mask-sized buffer. For a 54x54 mask and a 50x40 image the
        // offset is (54 - 40) / 2 * 54 + (54 - 50) / 2 = 380. Buffer pixels the image does not
        // cover stay 0, which is fully transparent.
        image.getRGB(pixels, (EntryForm.maskHeightOf(owner) - image.getHeight()) / 2 * EntryForm.maskWidthOf(owner) + (EntryForm.maskWidthOf(owner) - image.getWidth()) / 2, EntryForm.maskWidthOf(owner), 0, 0, image.getWidth(), image.getHeight());

        // pure red mask pixels cap the image alpha at the inverted mask alpha
        int alpha;
        for (int i = 0; i < EntryForm.maskPixelsOf(owner).length; ++i) {
            if ((EntryForm.maskPixelsOf(owner)[i] & 0x00FFFFFF) == 0x00FF0000) {
                alpha = pixels[i] >>> 24;
                // The cap is 255 minus the mask pixel's alpha. A mask alpha of 0xFF gives 0, so
                // the pixel becomes fully transparent; an alpha of 0x40 gives 0xBF. The pixel's
                // colour is kept and only its alpha is lowered.
                if (alpha > (~(EntryForm.maskPixelsOf(owner)[i] >> 24) & 0xFF)) pixels[i] = (pixels[i] & 0x00FFFFFF) | (~EntryForm.maskPixelsOf(owner)[i] & 0xFF000000);
            }
        }
        graph.drawRGB(pixels, 0, EntryForm.maskWidthOf(owner), x, 1, EntryForm.maskWidthOf(owner), EntryForm.maskHeightOf(owner), true);
    }

    private static void drawScrollIndicator(Graphics graph, boolean right, int width, int height) {
        Image arrow = null;
        if ((arrow = ImageScaler.loadScaledResource("/scroll_ind_left.png", 14, height, true)) != null) {
            int imageW = arrow.getWidth();
            int imageH = arrow.getHeight();
            int leftMargin = 0;
            int topMargin = 0;

            // An arrow narrower than its 14-pixel column or shorter than the item is centred
            // within that space.
            if (imageW < 14) leftMargin = (14 - imageW) / 2;
            if (imageH < height) topMargin = (height - imageH) / 2;

            // Only the left-arrow image is used. It is mirrored for the right side, and with
            // right-to-left the two sides swap.
            if (ViewHandler.rightToLeft) right = !right;

            if (right) {
                leftMargin += width - 14;
                graph.drawRegion(arrow, 0, 0, imageW, imageH, Sprite.TRANS_MIRROR, leftMargin, topMargin, Graphics.LEFT | Graphics.TOP);
            } else {
                graph.drawRegion(arrow, 0, 0, imageW, imageH, Sprite.TRANS_NONE, leftMargin, topMargin, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
}
