package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.nokia.mid.appl.sa.upload.ImageLoader;

/**
 * This class provides a horizontal, scrollable strip of thumbnails for
 * browsing the attached images. The element at index 0 is the button for
 * adding a new image.
 * <p>
 * Scroll arrows are drawn at the ends of the strip when there are elements
 * before or after the selected one.
 */
final class ThumbnailStrip extends CustomItem {

    /** The height of a single thumbnail, in pixels */
    private final int imageSize;

    /** The index of the first element that is visible */
    private int firstVisible;
    /**
     * The index of the last element that is visible
     */
    private int lastVisible;

    /**
     * The number of thumbnails that fit in the strip, a partially shown one
     * included
     */
    private final int visibleCount;
    /**
     * The index of the element that is currently selected
     */
    private int selectedIndex;

    /** True if the strip has keyboard focus */
    private boolean focused;

    private Command addCommand;
    private Command changeCommand;
    private Command removeCommand;

    private final SlideshowView owner;

    /**
     * Creates the strip for the given view, which also receives the item
     * commands. The number of visible thumbnails follows from the width of
     * the view.
     */
    ThumbnailStrip(SlideshowView parent) {
        // The item has no label.
        super(null);
        owner = parent;

        imageSize = SlideshowView.getWorker(parent).getThumbHeight();

        // Each slot is one thumbnail plus a 3 pixel gap, and 20 pixels of the width go to the two
        // scroll indicators. The count rounds up, so a partly shown thumbnail counts as one. For
        // example, a 176 pixel width with 40 pixel thumbnails gives 156 / 43 = 3 with a remainder,
        // so 4.
        int slotSize = SlideshowView.getWorker(parent).getThumbWidth() + 3;
        int areaSize = parent.getWidth() - 20;
        visibleCount = areaSize / slotSize + (areaSize % slotSize == 0 ? 0 : 1);

        setItemCommandListener(parent);

        addCommand = new ActionCommand((short) 33,
                (short) 17,
                Command.OK, 1);
        changeCommand = new ActionCommand((short) 34,
                (short) 76,
                Command.OK, 1);
        removeCommand = new ActionCommand((short) 37,
                (short) 15,
                Command.OK, 2);

        // Starts with the "add" element visible and selected, and attaches the matching commands.
        reset();
    }

    public final MediaItem getSelectedPhoto() {
        // The "add" element at index 0 has a null record and yields null. Other null slots also
        // yield null.
        RecordItem hold = SlideshowView.getItems(owner)[selectedIndex];
        if (hold == null) {
            return null;
        }
        return hold.getMedia();
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Updates the selected index and passes the newly selected entry (or
     * <code>null</code> for the "add" element) to the owner together with
     * the previous position.
     *
     * @param index 0 for the "add" element, 1+ for existing elements
     */
    private void setSelectedIndex(int index) {
        // The owner is only notified on a real change. The previous position is passed as
        // selectedIndex - 1, so leaving the "add" element reports -1.
        if (index != selectedIndex) {
            // reselecting same index wouldn't toggle anything
            if (index == 0) {
                // the "add" element has no entry
                SlideshowView.showItemOf(
                        owner, null, selectedIndex - 1);
            } else {
                // Strip indexes are one ahead of store entries because index 0 is the "add"
                // element.
                SlideshowView.showItemOf(owner, SlideshowView.getStore(owner).getEntry(index - 1),
                        selectedIndex - 1);
            }
        }
        selectedIndex = index;
    }

    /**
     * Resets the control back to the state in which the first element
     * is visible and selected.
     */
    public final void reset() {
        // Sets the visible range before selecting, so that setSelectedIndex() sees the new range.
        selectRange(0, visibleCount);
        setSelectedIndex(0);
        updateCommands();
    }

    private void updateCommands() {
        // Commands are swapped as a set so that the "add" command and the modifying commands are
        // never shown together.
        if (selectedIndex == 0) {
            // can't modify "Add new" button
            removeCommand(changeCommand);
            removeCommand(removeCommand);
            addCommand(addCommand);
        } else {
            // and can't "Add new" when an existing element is selected, either
            removeCommand(addCommand);
            addCommand(changeCommand);
            addCommand(removeCommand);
        }
    }

    public final void refresh() {
        repaint();
    }

    /**
     * This selects range of indexes that should have valid images and will
     * make sure that the visible indexes are shown.
     *
     * @param index the first element to be selected
     * @param count the number of elements to be selected
     */
    private synchronized void selectRange(int index, int count) {
        // An out-of-range start leaves the current range unchanged.
        if (index < 0 || index >= SlideshowView.getItems(owner).length) {
            return;
        }
        // The end is clamped to the last element, so a count larger than the list simply shows
        // everything from index onwards.
        int end = index + count - 1;
        if (end >= SlideshowView.getItems(owner).length) {
            end = SlideshowView.getItems(owner).length - 1;
        }

        // release the elements outside the range before activating the ones
        // inside it
        firstVisible = index;
        lastVisible = end;
        // Elements before the range are hidden first, then those after it, and only then are the
        // elements inside it made visible. Visibility changes happen in that order.
        for (int loop = 0; loop < index; loop++) {
            if (SlideshowView.getItems(owner)[loop] != null) {
                SlideshowView.getItems(owner)[loop].setVisible(false);
            }
        }
        for (int loop = end + 1; loop < SlideshowView.getItems(owner).length; loop++) {
            if (SlideshowView.getItems(owner)[loop] != null) {
                SlideshowView.getItems(owner)[loop].setVisible(false);
            }
        }
        for (int loop = index; loop <= end; loop++) {
            if (SlideshowView.getItems(owner)[loop] != null) {
                SlideshowView.getItems(owner)[loop].setVisible(true);
            }
        }
        repaint();
    }

    /**
     * Used for moving the current selection position one step left/right.
     * Scrolls the visible range by one element when the new index falls
     * outside of it.
     * <p>
     * Does nothing if the new index is out of bounds.
     *
     * @param step the number of elements by which the selection is moved
     */
    private void moveSelection(int step) {
        int index = selectedIndex + step;
        if (index >= 0 && index < SlideshowView.getItems(owner).length) {
            if (index < firstVisible) {
                // Scrolls by one element only, which keeps the selection at the edge of the
                // visible range.
                selectRange(firstVisible - 1, visibleCount);
            } else if (index > lastVisible) {
                selectRange(firstVisible + 1, visibleCount);
            }
            // The selection is changed after the range, and the commands after the selection.
            setSelectedIndex(index);
            updateCommands();
            repaint();
        }
    }

    /**
     * One pixel is added above and below the thumbnail for the highlight frame.
     */
    protected final int getMinContentHeight() {
        return imageSize + 2;
    }

    protected final int getMinContentWidth() {
        return owner.getWidth();
    }

    protected final int getPrefContentHeight(int width) {
        return imageSize + 2;
    }

    protected final int getPrefContentWidth(int height) {
        return owner.getWidth();
    }

    // a held key keeps moving the selection
    protected final void keyRepeated(int keyCode) {
        // A held key produces repeated moves, the same as a release.
        keyReleased(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        int gameAction;
        try {
            // Moves are made on key release rather than key press.
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException iae) {
            // not a game action
            return;
        }
        switch (gameAction) {
            case Canvas.LEFT:
                // When ViewNavigator.rightToLeft is set, the direction is mirrored: RIGHT moves
                // back and LEFT falls through to move forward.
                if (!ViewNavigator.rightToLeft) {
                    moveSelection(-1);
                    return;
                }
                break;
            case Canvas.RIGHT:
                if (ViewNavigator.rightToLeft) {
                    moveSelection(-1);
                    return;
                }
                break;
            default:
                return;
        }
        // Reached only by the mirrored case: LEFT with rightToLeft set, or RIGHT with it
        // unset.
        moveSelection(1);
    }

    protected final boolean traverse(int dir, int vw, int vh, int[] rect) {
        // The first traversal takes focus and returns true. The next one returns false, which lets
        // focus leave the item.
        if (focused) { // currently focused
            return false;
        }
        focused = true;
        return true;
    }

    protected final void traverseOut() {
        focused = false;
    }

    protected final void paint(Graphics g, int w, int h) {
        if (focused) {
            GraphicsUtil.drawFocusFrame(g, 0, 0, w);
        }
        // The indicators follow the selection, not the visible range. The left one shows whenever
        // anything precedes the selected element.
        if (selectedIndex > 0) {
            // there is something before current selection
            drawScrollIndicator(g, false, w, h);
        }
        if (selectedIndex < SlideshowView.getItems(owner).length - 1) {
            // there is something after
            drawScrollIndicator(g, true, w, h);
        }

        int imW = SlideshowView.getWorker(owner).getThumbWidth();
        // Clips out the indicator areas at both ends so that thumbnails don't draw over the
        // arrows.
        g.setClip(13, 0, w - 20 - 6, h);

        if (SlideshowView.getItems(owner) != null) {
            Image ri;
            int limiter;
            int nextIndex;
            int step;
            int thumbX;
            // shown while a thumbnail isn't available yet
            Image placeholder = ImageLoader.loadImage("/qgn_list_large_image_wait.png");
            // When the list fills the strip and the selection is on the last visible element,
            // thumbnails are laid out from the right edge leftwards. This keeps the selected one
            // fully visible while the partial slot falls on the left.
            if (selectedIndex == lastVisible && visibleCount <= SlideshowView.getItems(owner).length) {
                /*
                 * Screen is full and selection is on last item. Draw
                 * backwards instead of forward
                 */
                limiter = lastVisible;
                nextIndex = firstVisible;
                step = -1;
                thumbX = w - 10 - 3 - imW - 1;
            } else {
                limiter = firstVisible;
                nextIndex = lastVisible;
                step = 1;
                thumbX = 14;
            }
            int loop = limiter;
            // Loops over the range inclusively in either direction: it stops one step past
            // nextIndex.
            while (loop != nextIndex + step) {
                if (SlideshowView.getItems(owner)[loop] == null) {
                    // A null slot is the "add" element, drawn with its own icon.
                    ri = ImageLoader.loadScaledImage("/add_photo.png",
                            imW, imageSize,
                            true);
                } else {
                    ri = SlideshowView.getItems(owner)[loop].getImage();
                }
                if (ri == null) {
                    // thumbnail not available yet
                    ri = placeholder;
                }
                // The placeholder itself may also fail to load, in which case nothing is drawn for
                // this slot.
                if (ri != null) {
                    if (ViewNavigator.rightToLeft) {
                        // Mirrored layout reflects each x position around the strip width.
                        drawPhoto(g, w - thumbX - imW, 1, ri);
                    } else {
                        drawPhoto(g, thumbX, 1, ri);
                    }
                }
                if (selectedIndex == loop) {
                    int highlightX = !ViewNavigator.rightToLeft
                            ? thumbX - 1 : w - thumbX - 1 - imW;
                    Image highlight = GraphicsUtil.getHighlightImage();
                    if (highlight != null) {
                        g.drawImage(highlight,
                                highlightX, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Advances by one slot, which is the thumbnail width plus the 3 pixel gap.
                thumbX += step * (imW + 3);
                loop += step;
            }
        }
    }

    /**
     * Draws the image centred in the mask area, loading the mask on first
     * use. Nothing is drawn if the mask can't be loaded or the image doesn't
     * fit in it.
     */
    private final void drawPhoto(Graphics g, int x, int y, Image img) {
        // The mask pixels are cached in the owner and loaded only once. Its width and height are
        // stored with setMaskWidth() and setMaskHeight().
        if (SlideshowView.getMaskPixels(owner) == null) {
            Image mask;
            try {
                mask = Image.createImage("/mask.png");
            } catch (IOException ioe) {
                // If loading fails, the cache stays null, so loading is retried on the next draw.
                SlideshowView.setMaskPixels(owner, null);
                return;
            }

            SlideshowView.setMaskWidth(owner, mask.getWidth());
            SlideshowView.setMaskHeight(owner, mask.getHeight());

            SlideshowView.setMaskPixels(owner, new int[SlideshowView.getMaskWidth(owner)
                    * SlideshowView.getMaskHeight(owner)]);

            mask.getRGB(SlideshowView.getMaskPixels(owner), 0, SlideshowView.getMaskWidth(owner),
                    0, 0, SlideshowView.getMaskWidth(owner),
                    SlideshowView.getMaskHeight(owner));
        }

        if (img == null
                || img.getWidth() > SlideshowView.getMaskWidth(owner)
                || img.getHeight() > SlideshowView.getMaskHeight(owner)) {
            /* The image doesn't fit the mask */
            return;
        }

        int[] imgArray = new int[SlideshowView.getMaskWidth(owner)
                * SlideshowView.getMaskHeight(owner)];

        // Centres the image in a buffer the size of the mask. For example, with a 42x42 mask and a
        // 40x30 image, the offset is 1 + 6 * 42 = 253.
        int offset = (SlideshowView.getMaskWidth(owner) - img.getWidth()) / 2
                + (SlideshowView.getMaskHeight(owner) - img.getHeight()) / 2
                * SlideshowView.getMaskWidth(owner);
        img.getRGB(imgArray,
                offset, SlideshowView.getMaskWidth(owner), 0, 0, img.getWidth(),
                img.getHeight());

        for (int loop = 0; loop
                < SlideshowView.getMaskPixels(owner).length; loop++) {
            /*
             * Red mask pixels limit the image's alpha to the inverse of the
             * mask's alpha
             */
            if ((SlideshowView.getMaskPixels(owner)[loop] & 0x00FFFFFF) == 0x00FF0000) {
                // Only pixels whose alpha is higher than 255 minus the mask alpha are lowered.
                // Transparent buffer pixels stay transparent.
                if (imgArray[loop] >>> 24 > (0xFF
                        - ((SlideshowView.getMaskPixels(owner)[loop] >> 24) & 0xFF))) {
                    imgArray[loop] = (imgArray[loop] & 0x00FFFFFF)
                            | (~SlideshowView.getMaskPixels(owner)[loop] & 0xFF000000);
                }
            }
        }

        // The whole mask-sized buffer is drawn with alpha processing enabled.
        g.drawRGB(imgArray, 0, SlideshowView.getMaskWidth(owner),
                x, y, SlideshowView.getMaskWidth(owner),
                SlideshowView.getMaskHeight(owner), true);
    }

    /**
     * Helper method for drawing the scroll indicators
     *
     * @param g the Graphics context of the strip
     * @param isRight denotes whether this is the right or left indicator
     * @param w the width of the strip
     * @param h the height of the strip
     */
    private static void drawScrollIndicator(Graphics g, boolean isRight,
            int w, int h) {
        // A single left-pointing bitmap is scaled into a 10 pixel wide column and used for both
        // ends.
        Image holder = ImageLoader.loadScaledImage("/scroll_ind_left.png",
                10, h,
                true);
        // we need to use Graphics.drawRegion() to flip the image
        if (holder != null) {
            int pieceW = holder.getWidth();
            int pieceH = holder.getHeight();
            int x = 0;
            int y = 0;
            // A bitmap smaller than its column is centred in it.
            if (pieceW < 10) {
                x = (10 - pieceW) / 2;
            }
            if (pieceH < h) {
                y = (h - pieceH) / 2;
            }
            if (ViewNavigator.rightToLeft) {
                // Mirrored layouts swap the ends at which the indicators appear.
                isRight = !isRight;
            }
            int flipping;
            if (isRight) {
                // right scroll indicator needs horizontal flipping since the bitmap
                // points left
                x += w - 10;
                flipping = Sprite.TRANS_MIRROR;
            } else {
                flipping = Sprite.TRANS_NONE;
            }
            g.drawRegion(holder, 0, 0, pieceW, pieceH,
                    flipping, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
