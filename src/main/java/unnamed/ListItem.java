package unnamed;

import java.io.IOException;

import com.nokia.mid.appl.sa.upload.fgclient.ImageScaler;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * List row with an icon, an overlay icon, up to three text strings and a mark. List type 1 shows
 * one line, list type 2 shows a title and detail lines.
 */
public class ListItem extends CustomItem {
    /** List type (1 or 2) this item was created with */
    private final int listType;

    /** Parent container list */
    private final CustomList owner;

    /** Text lines displayed: 0 = Title, 1 and 2 = Details */
    private String[] lines;

    /** Maximum icon width and height */
    private int iconWidth, iconHeight;

    /** Currently active */
    private boolean highlighted;

    /** Marked in multiselect mode */
    private boolean marked;

    /** If set, the item cannot be marked */
    private boolean noMarking;

    /** Item height and y position of the detail lines */
    private final int contentHeight, textY;

    /** Bitmap displayed in the icon area */
    private Image icon;

    /** Bitmap drawn over or beside the icon */
    private Image overlayIcon;

    /** Creates an item of list type 2 */
    protected ListItem(CustomList owner, boolean noMarking) {
        // The one-argument form always builds a list type 2 item.
        this(owner, noMarking, 2);
    }

    /**
     * Creates a ListItem for 1 or 2 lines.
     * 
     * @param parentList
     *            Needed for access to the select/deselect <code>Command</code>s
     * @param noMarking
     *            If true, the item cannot be marked
     * @param listType
     *            1 or 2, determines item height, line count and text format
     */
    protected ListItem(CustomList parentList, boolean noMarking, int listType) {
        super(null);
        owner = parentList;

        // Each new item writes its row dimensions into static CustomList state, so the most recent
        // item sets them for all items. The icon box is square, with 4 px trimmed from each side:
        // an item height of 40 gives 32 x 32.
        switch (listType) {
        case 1:
            contentHeight = HighlightTool.getItemHeight(1);
            CustomList.setNormalItemHeight(owner, contentHeight);
            CustomList.setNormalRowWidth(CustomList.getNormalItemHeight(owner) - 2 * 4);
            CustomList.setNormalRowHeight(CustomList.getNormalRowWidth());
            break;

        case 2:
            contentHeight = HighlightTool.getItemHeight(2);
            CustomList.setWideItemHeight(contentHeight);
            CustomList.setWideRowWidth(CustomList.getWideItemHeight() - 2 * 4);
            CustomList.setWideRowHeight(CustomList.getWideRowWidth());
            break;

        default:
            // Any list type other than 1 or 2 throws before the final fields are assigned.
            throw new IllegalArgumentException();
        }

        // The mark bitmap's size is stored for paint(), which loads the mark at this width and
        // height. If loading fails, the previous values are kept.
        try {
            Image bitmap = Image.createImage("/qgn_list_marked.gif");
            CustomList.markHeight = bitmap.getHeight();
            CustomList.markWidth = bitmap.getWidth();
        } catch (IOException ex) {
        }

        iconWidth = CustomList.getRowHeight(listType);
        iconHeight = CustomList.getRowWidth(listType);

        // This reduces to iconHeight + 4, so the detail lines sit 4 px below the icon box.
        // Example: an icon height of 32 gives textY 36.
        textY = contentHeight - (contentHeight - iconHeight - 4);
        this.listType = listType;
        marked = false;

        // The select command is added only when marking is allowed and the parent list is
        // sortable.
        if (!noMarking && CustomList.isSortable(parentList)) {
            addCommand(CustomList.getSelectCommand(parentList));
        }

        setItemCommandListener(parentList);
        this.noMarking = noMarking;
    }

    /**
     * Compares this item with another one; the base implementation treats all items as equal.
     * 
     * @return 0
     */
    public int compareItems(ListItem item, short sMode, boolean reverseByName) {
        return 0;
    }

    /**
     * Additional lines of this item; none by default.
     * 
     * @return <code>null</code>
     */
    public String[] getSubLines() {
        return null;
    }

    /**
     * Sets the item's text lines, truncating the title and a single detail line to the available
     * width.
     * 
     * @param text
     *            Text lines; list type 1 allows one line only
     */
    public final void setLines(String[] text) {
        // List type 1 accepts one line. List type 2 reads text[1] and text[2], so it needs at
        // least three elements. An empty array throws on text[0].
        if (listType == 1 && text.length > 1) {
            throw new IllegalStateException();
        }

        int columnWidth;

        // Sortable lists use a fixed 136 px column. Otherwise the icon, the padding on both sides
        // and 2 px are subtracted: width 176, icon 32, type 2 gives 176 - 32 - 12 - 2 = 130.
        if (CustomList.isSortable(owner)) {
            columnWidth = 136;
        } else {
            columnWidth = owner.getWidth() - iconWidth
                    - 2 * ((listType == 2) ? 6 : 3) - 2;
        }

        if (text[0] != null) {
            text[0] = CustomList.truncateText(text[0], columnWidth,
                    (listType == 1) ? CustomList
                            .getItemFont(owner) : CustomList.getItemBoldFont(owner));
        }

        // A detail line is truncated only when it is the single one present; when both are
        // present, neither is shortened.
        if (listType == 2) {
            if (text[1] != null && text[2] == null) {
                text[1] = CustomList.truncateText(text[1], columnWidth, CustomList
                        .getItemSmallFont(owner));
            } else if (text[1] == null && text[2] != null) {
                text[2] = CustomList.truncateText(text[2], columnWidth, CustomList
                        .getItemSmallFont(owner));
            }
        }

        // The caller's array is kept and was already modified in place by the truncation above.
        lines = text;
        repaint();
    }

    /**
     * Sets the item's icon.
     * 
     * @param image
     *            Icon no larger than the item's icon dimensions
     */
    public void setIcon(Image image) {
        // null clears the icon. An icon larger than the box is logged and rejected, and the
        // current icon is kept.
        if (image != null && (image.getWidth() > iconWidth || image.getHeight() > iconHeight)) {
            Log.error("[ListItem.setIcon] icon dimensions (" + image.getWidth() + ","
                    + image.getHeight() + ") > " + "(" + iconWidth + "," + iconHeight + ")");
            throw new IllegalArgumentException("Invalid icon dimensions");
        }

        icon = image;
        repaint();
    }

    /**
     * Sets a bitmap drawn over the icon area; a smaller one is drawn at the lower right corner of
     * the icon.
     * 
     * @param image
     *            Overlay no larger than the item's icon dimensions
     */
    public final void setOverlayIcon(Image image) {
        if (image != null && (image.getWidth() > iconWidth || image.getHeight() > iconHeight)) {
            Log.error("[ListItem.setOverlayIcon] icon dimensions (" + image.getWidth() + ","
                    + image.getHeight() + ") > " + "(" + iconWidth + "," + iconHeight + ")");
            throw new IllegalArgumentException("Invalid overlay icon dimensions");
        }

        overlayIcon = image;
        repaint();
    }

    /**
     * Returns true if item is marked in multiselect mode.
     */
    public final boolean isMarked() {
        return marked;
    }

    protected int getMinContentHeight() {
        return contentHeight;
    }

    protected int getMinContentWidth() {
        return owner.getWidth();
    }

    protected int getPrefContentHeight(int width) {
        return contentHeight;
    }

    protected int getPrefContentWidth(int height) {
        return owner.getWidth();
    }

    /**
     * @return Maximum icon width
     */
    public final int getIconWidth() {
        return iconWidth;
    }

    /**
     * @return Maximum icon height
     */
    public final int getIconHeight() {
        return iconHeight;
    }

    /**
     * Draws the detail lines across the owner's width.
     * 
     * @param canvas
     *            Graphics to draw to
     */
    public final void drawLines(Graphics canvas) {
        // Only the detail lines are drawn here; the title is drawn by paint().
        int width = owner.getWidth();
        int paddingLR = (listType == 2) ? 6 : 3;

        if (lines != null) {
            drawLineText(canvas, width, paddingLR);
        }
    }

    /**
     * Draws the detail lines (lines[1] and lines[2]) of a list type 2 item.
     * 
     * @param canvas
     *            Graphics to draw to
     * @param width
     *            Item's width
     * @param paddingLR
     *            Horizontal padding
     */
    private final void drawLineText(Graphics canvas, int width, int paddingLR) {
        if (lines != null) {
            canvas.setColor(DisplayHolder.getColor(highlighted ? 3 : 1));

            if (listType == 2) {
                Font smallFont = CustomList
                        .getItemSmallFont(owner);

                if (lines[1] != null) {
                    canvas.setFont(smallFont);
                    if (ViewHandler.rightToLeft) {
                        // When ViewHandler.rightToLeft is set, the layout is mirrored. The text is
                        // right-aligned so it ends just before the icon area, now on the right.
                        canvas.drawString(lines[1], width - (iconWidth + paddingLR * 2)
                                - smallFont.stringWidth(lines[1]), textY,
                                Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        canvas.drawString(lines[1], iconWidth + paddingLR * 2, textY,
                                Graphics.LEFT | Graphics.BOTTOM);
                    }
                }

                if (lines[2] != null) {
                    canvas.setFont(smallFont);
                    if (ViewHandler.rightToLeft) {
                        // The second detail line goes to the edge opposite the first, inset 2 px.
                        canvas.drawString(lines[2], 2, textY, Graphics.LEFT | Graphics.BOTTOM);
                    } else {
                        canvas.drawString(lines[2], width - 2, textY, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                }
            } // end draw 2 lines
        }
    }

    /**
     * Draws highlight, icon, overlay icon, text lines and the mark.
     * 
     * @param canvas
     * @param width
     * @param height
     */
    protected void paint(Graphics canvas, int width, int height) {
        // The fields are read once, so one image is used for the whole paint even if setIcon runs
        // in between.
        Image icon = this.icon, overlayIcon = this.overlayIcon;
        int anchor;
        int icon_y, icon_x;
        int paddingLR = (listType == 2) ? 6 : 3;

        if (highlighted) {
            HighlightTool.drawHighlight(canvas, 0, 0, listType, width);
        }

        if (icon != null) {
            // The icon is centered in its box and in the item's height. Example: box 32, icon 24,
            // padding 6 gives x = 10.
            icon_x = paddingLR + (iconWidth - icon.getWidth()) / 2;
            icon_y = (contentHeight - icon.getHeight()) / 2;
            anchor = Graphics.LEFT;
            if (ViewHandler.rightToLeft) {
                icon_x = width - icon_x - icon.getWidth();
            }
            canvas.drawImage(icon, icon_x, icon_y, Graphics.TOP | anchor);
        }

        if (overlayIcon != null) {
            icon_x = paddingLR;
            if (ViewHandler.rightToLeft) {
                icon_x = width - paddingLR - overlayIcon.getWidth();
            }
            anchor = Graphics.TOP | Graphics.LEFT;

            // A smaller overlay is anchored at the lower right corner of the icon area
            if (overlayIcon.getWidth() < iconWidth || overlayIcon.getHeight() < iconHeight) {
                // A smaller overlay has its bottom-right corner at the bottom-right of the drawn
                // icon, or of the empty icon box when there is no icon.
                icon_x += iconWidth;
                if (icon == null) {
                    icon_y = (contentHeight - iconHeight) / 2;
                    icon_y += iconHeight;
                } else {
                    icon_y = (contentHeight - icon.getHeight()) / 2;
                    icon_y += icon.getHeight();
                }
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
            } else {
                // A full-size overlay is left-aligned at the padding and vertically centered.
                icon_y = (contentHeight - overlayIcon.getHeight()) / 2;
            }

            canvas.drawImage(overlayIcon, icon_x, icon_y, anchor);
        }

        if (lines != null) {
            canvas.setColor(DisplayHolder.getColor(highlighted ? 3 : 1));

            if (lines[0] != null) {
                Font squareFont;
                int squareY;

                if (listType == 2) {
                    squareFont = CustomList.getItemBoldFont(owner);
                    // The type 2 title sits on the upper half; the type 1 line is centered in the
                    // whole item.
                    squareY = contentHeight / 2;
                } else {
                    squareFont = CustomList.getItemFont(owner);
                    squareY = contentHeight - (contentHeight - squareFont.getHeight()) / 2;
                }

                // This moves the text up by the font's descent. Example: item 40, font height 16,
                // baseline 13 gives 28 - 3 = 25.
                squareY -= squareFont.getHeight() - squareFont.getBaselinePosition();

                canvas.setFont(squareFont);
                if (ViewHandler.rightToLeft) {
                    canvas.drawString(lines[0], width - (iconWidth + paddingLR * 2)
                            - squareFont.stringWidth(lines[0]), squareY,
                            Graphics.LEFT | Graphics.BOTTOM);
                } else {
                    canvas.drawString(lines[0], iconWidth + paddingLR * 2, squareY,
                            Graphics.LEFT | Graphics.BOTTOM);
                }
            }

            drawLineText(canvas, width, paddingLR);
        }

        if (marked) {
            // The mark is loaded on every paint of a marked item. If the result is null, no mark
            // is drawn.
            Image checkImg = ImageScaler.loadScaledResource("/qgn_list_marked.gif", CustomList
                    .markWidth, CustomList.markHeight, false);

            if (checkImg != null) {
                icon_y = contentHeight / 2;
                // The mark is centered in the upper half, 1 px lower. Example: item 40, mark 12
                // gives 1 + (20 - 12) / 2 = 5.
                icon_y = 1 + (icon_y - checkImg.getHeight()) / 2;

                if (ViewHandler.rightToLeft) {
                    canvas.drawImage(checkImg, 2, icon_y, Graphics.LEFT | Graphics.TOP);
                } else {
                    canvas.drawImage(checkImg, width - 2, icon_y, Graphics.RIGHT | Graphics.TOP);
                }
            } // end if "marked" bitmap available
        }
    }

    /**
     * Takes the highlight on first traversal. When already highlighted, moving down from the last
     * or up from the first item scrolls the owner list to that edge.
     * 
     * @param direction
     *            Canvas.UP or Canvas.DOWN
     */
    protected boolean traverse(int direction, int width, int height, int[] visRect) {
        // The first traversal takes the highlight and returns true to keep focus. Later calls
        // return false so focus moves on. At the first or last item they scroll the owner to that
        // edge instead.
        if (highlighted == false) {
            CustomList.setSelectedItem(owner, this);
            highlighted = true;
        } else {
            if (direction == Canvas.DOWN
                    && this == CustomList.getItems(owner).lastElement()) {
                CustomList.focusEdgeItem(owner, false);
            } else if (direction == Canvas.UP
                    && this == CustomList.getItems(owner).firstElement()) {
                CustomList.focusEdgeItem(owner, true);
            }
            return false;
        }

        return true;
    }

    /**
     * Keep track of the current highlight status.
     */
    protected void traverseOut() {
        // Clearing the flag lets the next traversal into the item take the highlight again.
        highlighted = false;
    }

    /**
     * Returns whether marking is disabled for the item.
     */
    static boolean isMarkingDisabled(ListItem item) {
        return item.noMarking;
    }

    /**
     * Removes the item's highlight.
     * 
     * @param item
     *            This
     * @return <code>false</code>
     */
    static boolean clearHighlight(ListItem item, boolean c) {
        // The second argument is not used, and the result is always false.
        item.highlighted = false;
        return false;
    }

    /**
     * Marks or unmarks the item, swapping its select/deselect commands and updating the owner's
     * marked count.
     * 
     * @param item
     *            This
     * @param selected
     *            true=selected, false= deselected
     * @param repaintMenu
     *            true to update the owner's commands
     */
    static void setMarked(ListItem item, boolean selected, boolean repaintMenu) {
        // Disabled or unchanged marks return early, so checkedCount changes only on a real toggle.
        if (item.noMarking || item.marked == selected) {
            return;
        }

        if (selected) {
            // The item carries only the command for the opposite action.
            item.removeCommand(CustomList.getSelectCommand(item.owner));
            item.addCommand(CustomList.getDeselectCommand(item.owner));
        } else {
            item.removeCommand(CustomList.getDeselectCommand(item.owner));
            item.addCommand(CustomList.getSelectCommand(item.owner));
        }

        // The count and the flag change together under the lock on the owner's item vector.
        synchronized (CustomList.getItems(item.owner)) {
            item.owner.checkedCount += (selected ? 1 : -1);
            item.marked = selected;
        }

        if (repaintMenu) {
            // With false, the owner's commands stay stale until updateSortCommands() is called.
            item.owner.updateSortCommands();
        }

        item.repaint();
    }

} // end public class ListItem
