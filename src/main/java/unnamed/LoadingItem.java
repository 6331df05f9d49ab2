/*
 * Custom form item that draws a centred loading text one font line tall and as wide as its owner,
 * and forwards released keys as game actions to the owner.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.appl.sa.upload.Messages;

public final class LoadingItem extends CustomItem {
    private final BaseItem owner;
    private boolean focused;
    private Font font;

    public LoadingItem(BaseItem owner) {
        super(null);
        this.owner = owner;
        this.font = Font.getDefaultFont();
    }

    protected final int getMinContentHeight() {
        return font.getHeight();
    }

    protected final int getMinContentWidth() {
        return owner.getWidth();
    }

    protected final int getPrefContentHeight(int width) {
        return this.getMinContentHeight();
    }

    protected final int getPrefContentWidth(int height) {
        return this.getMinContentWidth();
    }

    protected final void paint(Graphics g, int width, int height) {
        String text = Messages.getString(34);
        g.setFont(this.font);
        g.setColor(DisplayHolder.getColor(1));
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x is the left edge that centres the
        // string; e.g. width 100 and text width 40 give x 30.
        g.drawString(text, (width - this.font.stringWidth(text)) / 2, 0, 20);
    }

    protected final void keyReleased(int keyCode) {
        int key;
        try {
            key = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }
        BaseItem.fireAction(this.owner, this, key);
    }

    protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visibleRect_inout) {
        // Focus is taken on the first traverse call and released on the next, so traversal moves
        // past this single-stop item.
        if (this.focused) {
            return false;
        }
        this.focused = true;
        return true;
    }

    protected final void traverseOut() {
        this.focused = false;
    }
}
