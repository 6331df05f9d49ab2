package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.game.Sprite;

/**
 * A TimerTask that animates a progress bar inside an ImageItem.
 */
final class AnimatedBarTask extends TimerTask {
    /** Starts going forward at first. */
    private boolean forward = true;
    
    /** The x coordinate where painting starts. */
    private int x;
    
    /** The y coordinate where painting starts. */
    private int y;

    /** Defines the width of the painted area. */
    private int width;
    
    /** Current offset of the moving bar, changed on every run. */
    private int offset;
    
    /** Graphics object of the bar image. */
    private Graphics graf;
    
    /** The ImageItem that shows the bar image. */
    private ImageItem image;
    
    /** The image the bar is painted into. */
    private Image barImage;
    
    /**
     * Creates the task. Only initialisation and positioning happens here.
     * 
     * @param ticker not used by this task.
     * @param image the item that displays the bar.
     * @param barImage the image to paint into.
     * @param x coordinate.
     * @param y coordinate.
     */
    public AnimatedBarTask(ThumbnailTicker ticker, ImageItem image,
                        Image barImage, int x, int y) {
        super();
        this.image = image;
        this.barImage = barImage;
        // The graphics context is taken once and reused by every run, so barImage must be a
        // mutable image; getGraphics fails on an immutable one.
        graf = barImage.getGraphics();
        this.x = x;
        this.y = y;
        width = barImage.getWidth();
        // Starting at x makes the first run see offset <= x and move forward.
        offset = x;
    }

    /**
     * Paints one step of the animated bar: clears the background,
     * moves the bar by 10 pixels and sets the image to the item.
     */
    public final void run() {
        // the moving part of the bar.
        Image inverted = HighlightTool.getTintedImage(4);
        // the background of the bar.
        Image back = HighlightTool.getTintedImage(5);
        // gets the width of the bar image.
        int back_width = back.getWidth(); 
        // gets the width of the walking images.
        int inverted_width = inverted.getWidth();
        
        // clears the background.
        for (int i = 0; i < (width / back_width) + 1; i++) {
	    // Tiles the 5-pixel-high background across the width with one extra tile; e.g. width 100
	    // and back_width 30 give 4 tiles covering 120 pixels.
	    graf.drawRegion(back,
			    0,
			    0,
			    back_width,
			    5, Sprite.TRANS_NONE,
			    x + (back_width * i),
			    y,
			    Graphics.TOP | Graphics.LEFT);
	}
        
        // the bar direction.
        if (offset <= x) {
            // The direction flips only at the limits, and the check comes before the 10-pixel
            // step, so the offset can pass either limit by up to 10 pixels before turning back.
            forward = true;  
        } else if (offset >= (x + width - (inverted_width * 3))) {
            forward = false;
        }
        offset = forward ? offset + 10 : offset - 10;
        // draws the animated bar.
        for (int i = 0; i < 3; i++) {
	    // Draws the moving part three times side by side, each copy inverted_width further right.
	    graf.drawRegion(inverted,
			    0,
			    0,
			    back_width,
			    5, Sprite.TRANS_NONE,
			    x + offset + (inverted_width * i),
			    y,
			    Graphics.TOP | Graphics.LEFT);
	}
        // Sets the image again after painting so the item shows the new frame.
        image.setImage(barImage);
    }
}
