/*
 * Draws one line of localized text centred across the full width of the owning FileListScreen, in
 * a colour from DisplayHolder. Its height is one line of the default font. When a key is released,
 * the key is turned into a game action and handed to FileListScreen.dispatchCommand together with
 * this item. Focus stops on the item once and then moves on.
 */
package unnamed;

import com.nokia.mid.appl.sa.upload.fgclient.TextResources;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ActionItem extends CustomItem {
    
    private final FileListScreen owner;
    
    private Font font;

    private boolean focused;

    public ActionItem(final FileListScreen owner)
    {
        super(null);
        this.owner = owner;
        font = Font.getDefaultFont();
    }

    protected final int getMinContentHeight()
    {
        return font.getHeight();
    }

    protected final int getMinContentWidth()
    {
        return owner.getWidth();
    }

    protected final int getPrefContentHeight(final int height)
    {
        return getMinContentHeight();
    }

    protected final int getPrefContentWidth(final int width)
    {
        return getMinContentWidth();
    }

    protected final void paint(final Graphics g, final int itemWidth, final int itemHeight)
    {
        final String text = TextResources.getString(50);
        g.setFont(font);
        g.setColor(DisplayHolder.getColor(1));
        // Centres the text horizontally: with itemWidth 176 and a text width of 60, x = (176 - 60)
        // / 2 = 58.
        g.drawString(text, (itemWidth - font.stringWidth(text)) / 2, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyReleased(final int keyCode)
    {
        int gameAction;
        try
        {
            gameAction = getGameAction(keyCode);
        }
        catch(IllegalArgumentException ignored)
        {
            return;
        }
        FileListScreen.dispatchCommand(owner, this, gameAction);
    }

    protected final boolean traverse(final int direction, final int viewportWidth, final int viewportHeight, final int visRect_inout[])
    {
        // The first traverse call takes focus and keeps it, by returning true. The next call
        // returns false, so focus leaves the item. traverseOut clears the flag, so the item can
        // take focus again later.
        if(focused)
            return false;
        focused = true;
        return true;
    }

    protected final void traverseOut()
    {
        focused = false;
    }
}
