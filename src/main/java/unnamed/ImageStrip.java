/*
 * Draws a horizontal strip of the parent RecordForm's thumbnails as a form item, scrolled from the
 * keyboard, and keeps a selected index into it. The thumbnail array, loader, record store and
 * cached mask pixels all live on the RecordForm and are reached through its static accessors, so
 * the strip itself holds only its window and its selection. Left and right keys go through
 * moveSelection, which slides a window of windowLength cells by one when the selection leaves it,
 * reports the change through showRecordOf, swaps the item's commands and repaints. paint draws
 * only the windowed cells, passing each through the mask in drawImageCell.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.ImageScaler;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageStrip extends CustomItem {
    private final RecordForm gallery;
    private final int thumbSize;
    /**
     * windowStart and windowEnd form an inclusive range of thumbnail indices set by selectWindow;
     * windowEnd is clamped to the last thumbnail.
     */
    private int windowStart;
    private int windowEnd;
    private final int windowLength;
    /**
     * Index zero maps to no record, and any index n above zero maps to record n-1 of the form's
     * store, as setSelectedIndex shows.
     */
    private int selectedIndex;
    private boolean focused;
    private Command addCommand;
    private Command editCommand;
    private Command deleteCommand;

    ImageStrip(RecordForm parent) {
        super(null);
        this.gallery = parent;
        this.thumbSize = RecordForm.getLoader(parent).getHeight();
        int itemWidth = RecordForm.getLoader(parent).getWidth() + 3;
        int availableWidth = parent.getWidth() - 20;
        // Ceiling division, so a partly visible cell still counts: a form 240 wide leaves 220, and
        // loader width 50 gives cells of 53, so 220/53 = 4 with remainder 8, giving 5.
        this.windowLength = availableWidth / itemWidth + (availableWidth % itemWidth == 0?0:1);
        this.setItemCommandListener(parent);
        this.addCommand = new ActionCommand((short)33, (short)102, 4, 1);
        this.editCommand = new ActionCommand((short)34, (short)58, 4, 1);
        this.deleteCommand = new ActionCommand((short)37, (short)100, 4, 2);
        // selectedIndex is still 0 here, so reset makes no showRecordOf call and only sets the
        // window and the commands.
        this.reset();
    }

    public final Attachment getSelectedContent() {
        GridCell selected;
        // An empty (null) cell yields null rather than an attachment.
        return (selected = RecordForm.getThumbnails(this.gallery)[this.selectedIndex]) == null?null:selected.getAttachment();
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    private void setSelectedIndex(int index) {
        // showRecordOf runs before the field is assigned, so it receives the previous selection
        // minus one, which is the record index being left.
        if(index != this.selectedIndex) {
            if(index == 0) {
                RecordForm.showRecordOf(this.gallery, null, this.selectedIndex - 1);
            } else {
                RecordForm.showRecordOf(this.gallery, RecordForm.getStore(this.gallery).getRecord(index - 1), this.selectedIndex - 1);
            }
        }

        this.selectedIndex = index;
    }

    public final void reset() {
        // The window is set before the selection so that index 0 always falls inside it.
        this.selectWindow(0, this.windowLength);
        this.setSelectedIndex(0);
        this.updateCommands();
    }

    private void updateCommands() {
        // Index 0 offers only the add command, and any other index offers edit and delete instead.
        if(this.selectedIndex == 0) {
            this.removeCommand(this.editCommand);
            this.removeCommand(this.deleteCommand);
            this.addCommand(this.addCommand);
        } else {
            this.removeCommand(this.addCommand);
            this.addCommand(this.editCommand);
            this.addCommand(this.deleteCommand);
        }

    }

    public final void refresh() {
        this.repaint();
    }

    private synchronized void selectWindow(int from, int length) {
        // An out-of-range start is ignored whole, leaving the window, the flags and the screen
        // unchanged.
        if(from >= 0 && from < RecordForm.getThumbnails(this.gallery).length) {
            int to;
            if((to = from + length - 1) >= RecordForm.getThumbnails(this.gallery).length) {
                to = RecordForm.getThumbnails(this.gallery).length - 1;
            }

            this.windowStart = from;
            this.windowEnd = to;

            int i;
            // Cells outside the window get setSelected(false) and cells inside get
            // setSelected(true), so exactly the window's non-null cells are flagged.
            for(i = 0; i < from; ++i) {
                if(RecordForm.getThumbnails(this.gallery)[i] != null) {
                    RecordForm.getThumbnails(this.gallery)[i].setSelected(false);
                }
            }

            for(i = to + 1; i < RecordForm.getThumbnails(this.gallery).length; ++i) {
                if(RecordForm.getThumbnails(this.gallery)[i] != null) {
                    RecordForm.getThumbnails(this.gallery)[i].setSelected(false);
                }
            }

            for(i = from; i <= to; ++i) {
                if(RecordForm.getThumbnails(this.gallery)[i] != null) {
                    RecordForm.getThumbnails(this.gallery)[i].setSelected(true);
                }
            }

            this.repaint();
        }
    }

    private void moveSelection(int delta) {
        int newIndex;
        // Moves past either end of the array are dropped. Because callers pass only plus or minus
        // one, shifting the window by a single cell is enough to keep the new index inside it.
        if((newIndex = this.selectedIndex + delta) >= 0 && newIndex < RecordForm.getThumbnails(this.gallery).length) {
            if(newIndex < this.windowStart) {
                this.selectWindow(this.windowStart - 1, this.windowLength);
            } else if(newIndex > this.windowEnd) {
                this.selectWindow(this.windowStart + 1, this.windowLength);
            }

            this.setSelectedIndex(newIndex);
            this.updateCommands();
            this.repaint();
        }

    }

    protected final int getMinContentHeight() {
        // Two pixels above the thumbnail height leave room for the selector border drawn at y 0
        // around cells drawn at y 1.
        return this.thumbSize + 2;
    }

    protected final int getMinContentWidth() {
        return this.gallery.getWidth();
    }

    protected final int getPrefContentHeight(int width) {
        return this.thumbSize + 2;
    }

    protected final int getPrefContentWidth(int height) {
        return this.gallery.getWidth();
    }

    protected final void keyRepeated(int keyCode) {
        // Repeats are handled like releases, so holding a key keeps scrolling.
        this.keyReleased(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        int gameAction;
        try {
            // getGameAction throws IllegalArgumentException for an invalid key code, so such keys
            // are ignored.
            gameAction = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }

        // Game action 2 is LEFT and 5 is RIGHT. In compact mode the strip is mirrored, so each key
        // moves the other way. The break cases fall through to the forward move below.
        switch(gameAction) {
        case 2:
            if(!ViewHandler.compactMode) {
                this.moveSelection(-1);
                return;
            }
            break;
        case 5:
            if(ViewHandler.compactMode) {
                this.moveSelection(-1);
                return;
            }
            break;
        default:
            return;
        }

        this.moveSelection(1);
    }

    protected final boolean traverse(int direction, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        // The first traversal takes focus and returns true. Later ones return false, so the form
        // moves focus on while left and right arrive through keyReleased.
        if(this.focused) {
            return false;
        } else {
            this.focused = true;
            return true;
        }
    }

    protected final void traverseOut() {
        this.focused = false;

    }

    protected final void paint(Graphics graphics, int itemWidth, int itemHeight) {
        if(this.focused) {
            BorderRenderer.drawSelectorBorder(graphics, 0, 0, itemWidth);
        }

        // Arrows show only when there is a cell to move to on that side.
        if(this.selectedIndex > 0) {
            drawScrollIndicator(graphics, false, itemWidth, itemHeight);
        }

        if(this.selectedIndex < RecordForm.getThumbnails(this.gallery).length - 1) {
            drawScrollIndicator(graphics, true, itemWidth, itemHeight);
        }

        int thumbWidth = RecordForm.getLoader(this.gallery).getWidth();
        // The clip keeps thumbnails off the 10-pixel arrow columns on both sides.
        graphics.setClip(13, 0, itemWidth - 20 - 6, itemHeight);
        Image errorImage;
        int position;
        if(RecordForm.getThumbnails(this.gallery) != null) {
            errorImage = ImageScaler.loadResourceImage("/qgn_list_large_image_wait.png");
            int start;
            int end;
            int step;
            // When the selection sits at the window end, lay the thumbnails out from the right edge
            if(this.selectedIndex == this.windowEnd && this.windowLength <= RecordForm.getThumbnails(this.gallery).length) {
                start = this.windowEnd;
                end = this.windowStart;
                step = -1;
                // With itemWidth 240 and thumbWidth 50 the last cell starts at 240-10-3-50-1 = 176
                // and earlier ones at 123, 70 and so on, so the selected cell stays whole and any
                // cut-off cell is on the left.
                position = itemWidth - 10 - 3 - thumbWidth - 1;
            } else {
                start = this.windowStart;
                end = this.windowEnd;
                step = 1;
                position = 14;
            }

            // end + step makes the loop include end in both directions.
            for(int i = start; i != end + step; i += step) {
                Image thumbnail;
                if(RecordForm.getThumbnails(this.gallery)[i] == null) {
                    thumbnail = ImageScaler.scaleResourceImage("/add_photo.png", thumbWidth, this.thumbSize, true);
                } else {
                    thumbnail = RecordForm.getThumbnails(this.gallery)[i].getImage();
                }

                // A cell with no image yet shows the wait image in its place.
                if(thumbnail == null) {
                    thumbnail = errorImage;
                }

                if(thumbnail != null) {
                    if(ViewHandler.compactMode) {
                        // Compact mode mirrors x about the item width, so the first cell appears
                        // at the right.
                        this.drawImageCell(graphics, itemWidth - position - thumbWidth, 1, thumbnail);
                    } else {
                        this.drawImageCell(graphics, position, 1, thumbnail);
                    }
                }

                if(this.selectedIndex == i) {
                    // The border sits one pixel left of the cell, mirrored the same way as the
                    // image.
                    int borderX = !ViewHandler.compactMode?position - 1:itemWidth - position - 1 - thumbWidth;
                    Image selectorBorder;
                    if((selectorBorder = BorderRenderer.getThumbBorder()) != null) {
                        graphics.drawImage(selectorBorder, borderX, 0, 20);
                    }
                }

                // The step of thumbWidth + 3 matches the cell width used for windowLength in the
                // constructor.
                position += step * (thumbWidth + 3);
            }
        }
    }

    private final void drawImageCell(Graphics cellGraphics, int xPos, int yPos, Image cellImage) {
        // The mask is read once into pixels cached on the gallery, and every strip cell shares
        // them. On a load failure the cache stays null, so the next call tries again.
        if(RecordForm.getMaskPixels(this.gallery) == null) {
            Image imageMask;
            try {
                imageMask = Image.createImage("/mask.png");
            } catch (IOException e) {
                RecordForm.setMaskPixels(this.gallery, null);
                return;
            }

            RecordForm.setMaskWidth(this.gallery, imageMask.getWidth());
            RecordForm.setMaskHeight(this.gallery, imageMask.getHeight());
            RecordForm.setMaskPixels(this.gallery, new int[RecordForm.getMaskWidth(this.gallery) * RecordForm.getMaskHeight(this.gallery)]);
            imageMask.getRGB(RecordForm.getMaskPixels(this.gallery), 0, RecordForm.getMaskWidth(this.gallery), 0, 0, RecordForm.getMaskWidth(this.gallery), RecordForm.getMaskHeight(this.gallery));
        }

        // Images larger than the mask are not drawn at all.
        if(cellImage != null && cellImage.getWidth() <= RecordForm.getMaskWidth(this.gallery) && cellImage.getHeight() <= RecordForm.getMaskHeight(this.gallery)) {
            int[] pixels = new int[RecordForm.getMaskWidth(this.gallery) * RecordForm.getMaskHeight(this.gallery)];
            // The image is centred in a mask-sized buffer, with the remaining pixels left
            // transparent: for a 52x52 mask and a 50x40 image, offsetX = 1 and offsetY = 6.
            int offsetX = (RecordForm.getMaskWidth(this.gallery) - cellImage.getWidth()) / 2;
            int offsetY = (RecordForm.getMaskHeight(this.gallery) - cellImage.getHeight()) / 2;
            cellImage.getRGB(pixels, offsetY * RecordForm.getMaskWidth(this.gallery) + offsetX, RecordForm.getMaskWidth(this.gallery), 0, 0, cellImage.getWidth(), cellImage.getHeight());

            // Where the mask is pure red, its inverted alpha caps the image's alpha
            for(int i = 0; i < RecordForm.getMaskPixels(this.gallery).length; ++i) {
                if((RecordForm.getMaskPixels(this.gallery)[i] & 16777215) == 16711680) {
                    // For a mask alpha A the cap is 255 - A. An opaque red mask pixel gives 0 and
                    // clears the image pixel, while A = 0x80 limits it to 0x7F. Only the alpha
                    // byte is replaced.
                    if(pixels[i] >>> 24 > (~(RecordForm.getMaskPixels(this.gallery)[i] >> 24) & 255)) {
                        pixels[i] = pixels[i] & 16777215 | ~RecordForm.getMaskPixels(this.gallery)[i] & -16777216;
                    }
                }
            }

            // drawRGB with processAlpha true blends the masked buffer, and the row stride equals
            // the mask width.
            cellGraphics.drawRGB(pixels, 0, RecordForm.getMaskWidth(this.gallery), xPos, 1, RecordForm.getMaskWidth(this.gallery), RecordForm.getMaskHeight(this.gallery), true);
        } 
    }

    private static void drawScrollIndicator(Graphics graphics, boolean right, int itemWidth, int itemHeight) {
        Image scrollArrows;
        // A single left arrow image is scaled into a 10-pixel column the full item height, then
        // centred in that column.
        if((scrollArrows = ImageScaler.scaleResourceImage("/scroll_ind_left.png", 10, itemHeight, true)) != null) {
            int w = scrollArrows.getWidth();
            int h = scrollArrows.getHeight();
            int x = 0;
            int y = 0;
            if(w < 10) {
                x = (10 - w) / 2;
            }

            if(h < itemHeight) {
                y = (itemHeight - h) / 2;
            }

            if(ViewHandler.compactMode) {
                // In compact mode the arrow sides swap, matching the mirrored cell layout.
                right = !right;
            }

            int transform;
            if(right) {
                x += itemWidth - 10;
                // Transform 2 is Sprite.TRANS_MIRROR, which flips the left arrow into a right
                // arrow, and anchor 20 is TOP | LEFT.
                transform = 2;
            } else {
                transform = 0;
            }

            graphics.drawRegion(scrollArrows, 0, 0, w, h, transform, x, y, 20);
        }

    }

    /**
     * Static accessor returning the same value as getSelectedIndex.
     */
    static int currentIndex(ImageStrip self) {
        return self.selectedIndex;
    }
}
