package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws list highlights and provides tinted UI images.
 * Loaded images are kept in a cache until {@link #clearCache()} is called.
 */
public class HighlightTool {
    /** Height of a double row item. */
    private static int rowHeight2;
    /** Single row height. */
    private static int rowHeight1;
    
    /**
     * A list of Images to be loaded if needed.
     */
    private static final String [] imagePaths = {
	"/ui_2_row_list_side.png",  //0. 2-row-list, left side highlight.
	"/ui_2_row_list_block.png", //1. 2-row-list, middle-highlight.
	"/ui_1_row_list_side.png",  //2. Single - row - list, left - side - highlight.
	"/ui_1_row_list_block.png", //3. Single - row - list, middle - highlight.
	"/progress_fg.png",         //4. Moving part of the progress bar.
	"/progress_bg.png",         //5. Background of the progress bar.
	"/ui_2_row_list_side.png",  //6. Side highlight for drawSideHighlight.
	"/ui_2_row_list_block.png", //7. Middle highlight for drawSideHighlight.
    "/thumb_border.png"         //8. Thumbnail border.
    };

    /**
     * An image cache for the highlightTool. It stores loaded images
     * so they won't be reloaded everytime.
     */
    private static Image[] imageCache;
    
    /**
     * Use this method to clear the internal image cache.
     */
    public static final void clearCache() {
	// Dropping the cache makes the next call reload and re-tint every image with the current theme
	// colours.
	imageCache = null;
    }

    /**
     * Stores double row height and single
     * row height needed to adjust two and single row items.
     */
    public static void loadRowHeights() {
	int doubleRow;
	int singleRow; 
	Image temp;

	// These images are loaded directly and not cached. If either load fails both heights keep
	// their previous values, which are 0 until a load succeeds.
	try {
	    /* loads the images, and grabs the heights
	     * of the image items used in row hilights */
	    temp = Image.createImage(imagePaths[1]);
	    doubleRow = temp.getHeight();
	    temp = Image.createImage(imagePaths[3]);
	    singleRow = temp.getHeight();
	} catch (IOException e) {
	    return;
	}
	rowHeight2 = doubleRow;
	rowHeight1 = singleRow;
    }

    /**
     * Highlighting of items.
     * Draws the side image at the left, the mirrored side image at the
     * right and tiles the middle image in between.
     *
     * @param g = Graphics object ready to use.
     * @param height = not used.
     * @param width = not used.
     * @param type = defines which set of Images are being drawn;
     * 1 = single row item;
     * 2 or 3 = double row item.
     * @param screenAreaX = the width of the highlighted area.
     */
    public static final void drawHighlight(
        Graphics g, int height, int width, int type, int screenAreaX) {

        // The side image is drawn at the left, then mirrored with transform 2
        // (Sprite.TRANS_MIRROR) with its right edge at screenAreaX - 1, and the middle image is
        // tiled over the width left between the two sides.
        Image side, middle;
	int itemX = 0;
	int itemY = 0;
	
	// Only types 1 to 3 are accepted; anything else throws.
	if (type != 1 && type != 2 && type != 3) {
	    Log.debug(
		"[HilightTool.drawHilight] invalid type  "
                + type);
	    throw new IllegalArgumentException("Invalid type: " + type);
	}

	/* Loads the tinted images. */
	side = (type == 1) ? loadTintedImage(2) :
	    loadTintedImage(0);
	// Type 1 uses images 2 and 3; types 2 and 3 both use images 0 and 1.
	middle = (type == 1) ? loadTintedImage(3) :
	    loadTintedImage(1);
        
	/* Draws the left side. */
	g.drawImage(side, itemX, itemY,
                    Graphics.TOP | Graphics.LEFT);

	/* Draws the right side, mirrored. */
	g.drawRegion(side, 0, 0, side.getWidth(), side.getHeight(),
                     Sprite.TRANS_MIRROR, screenAreaX + itemX - 1, 0, Graphics.TOP
                     | Graphics.RIGHT);

	/* Highlights the middle part. */
	tileImage(g, middle, 0, itemX + side.getWidth(), itemY,
                  (screenAreaX - (side.getWidth() << 1)), middle.getHeight());

    }

    /**
     * Gives the thumbnail border image, coloured with theme colour 1
     * while keeping its alpha.
     * Images are loaded only once.
     *
     * @return MIDP Image of thumbnail border, or <code>null</code> if it cannot be loaded.
     */
    public static final Image getThumbBorder() {
	// Every pixel takes theme colour 1 and keeps only its own alpha; e.g. 0x80FFFFFF with colour
	// 0x00336699 becomes 0x80336699. getCachedImage also creates the cache array written below.
	Image img = getCachedImage(8);
	Image source;
        if (img == null) {
            try {
                source = Image.createImage(imagePaths[8]);
                int width = source.getWidth(), height = source.getHeight();
                int toColor = DisplayHolder.getColor(1);
                int[] imgRgb = new int[width * height];
                source.getRGB(imgRgb, 0, width, 0, 0, width, height);
                for (int i = 0; i < imgRgb.length; i++) 
                    imgRgb[i] = (toColor & 0xFFFFFF)
                        | (imgRgb[i] & 0xFF000000);
                img = Image.createRGBImage(imgRgb, width, height, true);
            } catch (IOException ioex) {
                // On a load failure nothing is cached, so the next call tries again.
                return null;
            }
            
            imageCache[8] = img;
        }
        return img;
    }

    /**
     * Same as drawHighlight, but always uses images 6 and 7.
     * @param g graphics object
     * @param height not used
     * @param width not used
     * @param endX = the width of the highlighted area.
     */
    public static final void drawSideHighlight(
        Graphics g, int height, int width, int endX) {

        Image side, middle;
	int itemX = 0;
	int itemY = 0;
	
	// Images 6 and 7 name the same files as 0 and 1 but have their own cache slots.
	side = loadTintedImage(6);
	middle = loadTintedImage(7);
        
        /* Draws the left side. */
        g.drawImage(side, itemX, itemY, Graphics.TOP | Graphics.LEFT);

	/* Draws the right side, mirrored. */
	g.drawRegion(side, 0, 0, side.getWidth(), side.getHeight(),
                     Sprite.TRANS_MIRROR, endX + itemX - 1, 0, Graphics.TOP
                     | Graphics.RIGHT);
        
	/* Highlights the middle part. */
	tileImage(g, middle, 0, itemX + side.getWidth(), itemY,
                  (endX - (side.getWidth() << 1)), middle.getHeight());
    }

    /**
     * Gives the item height in pixels for the given list type.
     * @param type = The type of the list. Single row = 1, Double row = 2, 3 gives 0.
     * @return int Wanted Height.
     */
    public static final int getItemHeight(int type) {
	// Type 3 is accepted but always gives height 0.
	if ((type != 1 && type != 2) && type != 3) {
	    Log.debug(
		"[HilightTool.getItemHeight] invalid type 2 " + type);
	    throw new IllegalArgumentException("Invalid type: " + type);
	}

	// Heights are 0 until loadRowHeights has succeeded.
	return ((type == 1) ? rowHeight1 : ((type == 2) ? rowHeight2 : 0));
    }

    /**
     * Returns the cached image, creating the cache if needed.
     * @param num index of images wanted.
     */
    private static final Image getCachedImage(int num) {
	/* Image cache needs to be initialised, if its still null. */
	if (imageCache == null) {
	    // One slot per entry of imagePaths, so num must be within 0 to 8.
	    imageCache = new Image[imagePaths.length];
	}

	return imageCache[num];
    }

    /**
     * Returns the image at the given index, tinted between theme colours
     * 3 and 2, loading and caching it if needed.
     * @param num index of the image that is wanted.
     * @return An image tinted from the white default color with its alpha.
     */
    public static final Image getTintedImage(int num) {
	// This method and loadTintedImage share cache slots but tint differently; whichever first
	// loads an index fixes its colours until clearCache.
	Image img = getCachedImage(num), source;
        if (img == null) {
            try {
                source = Image.createImage(imagePaths[num]);
                int width = source.getWidth(), height = source.getHeight();
                int fromColor = DisplayHolder.getColor(2);
                int toColor = DisplayHolder.getColor(3);
                int[] imgRgb = new int[width * height];
                // Palette index 0 gives theme colour 3 and index 255 lies near theme colour 2.
                int[] palette = buildTintTable(toColor, fromColor, 256);
                source.getRGB(imgRgb, 0, width, 0, 0, width, height);
                for (int i = 0; i < imgRgb.length; i++) {
                    // The low (blue) byte chooses the palette entry while the source alpha is
                    // kept; e.g. 0xFF808080 uses entry 128 and stays opaque.
                    int level = (imgRgb[i] & 0xFF);
                    int alpha = (imgRgb[i] & 0xFF000000);
                    imgRgb[i] = alpha | (palette[level] & 0xFFFFFF);
                }
                img = Image.createRGBImage(imgRgb, width, height, true);
            } catch (IOException ioex) {
                return null;
            }
            imageCache[num] = img;
        }
        return img;
    }

    /**
     * Returns the image at the given index, tinted between theme colours
     * 2 and 0, loading and caching it if needed.
     *
     * @param num = The index of the image.
     */
    private static final Image loadTintedImage(int num) {
        /* Initialise the cache if needed. */
	if (imageCache == null) {
	    // Here index 0 maps to theme colour 2 and index 255 lies near theme colour 0.
	    imageCache = new Image[imagePaths.length];
	}

        Image img = imageCache[num], source;
        if (img == null) {
	    try {
                source = Image.createImage(imagePaths[num]);
		int fromColor = DisplayHolder.getColor(2);
		int toColor = DisplayHolder.getColor(0);
                int width = source.getWidth(), height = source.getHeight();
                int[] imgRgb = new int[width * height];
                int[] palette = buildTintTable(fromColor, toColor, 256);
                source.getRGB(imgRgb, 0, width, 0, 0, width, height);
                for (int i = 0; i < imgRgb.length; i++) {
                    int level = (imgRgb[i] & 0xFF);
                    int alpha = (imgRgb[i] & 0xFF000000);
                    imgRgb[i] = alpha | (palette[level] & 0xFFFFFF);
                }
                img = Image.createRGBImage(imgRgb, width, height, true);
	    } catch (IOException e) {
		return null;
	    }
	    // caches the image icon.
	    imageCache[num] = img;
	}

	return img;
    }
    
    /**
     * The type argument is unused. The clip is narrowed to the area, tiles are drawn from its
     * top-left corner and the old clip is restored; e.g. areaX 50 with 20-pixel tiles draws 3
     * columns, the last clipped to 10 pixels. A non-positive area draws nothing.
     */
    private static void tileImage(Graphics g,
				 Image image,
				 int type,
				 int startX,
				 int startY,
				 int areaX,
				 int areaY) {
	// clipRect saves.
	int [] clip = {
	    g.getClipX(),
	    g.getClipY(),
	    g.getClipWidth(),
	    g.getClipHeight()};

	// changes the clip
	g.clipRect(startX,
		   startY,
		   areaX,
		   areaY);
	
	int singleW = image.getWidth();
	int singleH = image.getHeight();
	        
	// draws image to cover the clipped area.

	// Y loop : tiles moves down.
	for (int mainCounter = areaY;
	     mainCounter > 0;
	     mainCounter -= singleH) {
	    int tileX = startX;
	    // X loop : tile moves to r.
	    for (int mainCounter2 = areaX;
		 mainCounter2 > 0;
		 mainCounter2 -= singleW) {
		g.drawRegion(image,
			     0,
			     0,
			     singleW,
			     singleH, Sprite.TRANS_NONE,
			     tileX,
			     startY,
			     Graphics.TOP | Graphics.LEFT);
		tileX += singleW;
	    }
	    startY += singleH;
	}
	
	// resets the clip
	g.setClip(clip[0],
		  clip[1],
		  clip[2],
		  clip[3]);
    }

    /**
     * Builds a palette for color tinting (highlighting).
     * The palette is built by linear interpolation between the 'from'
     * and 'to' colors.
     *
     * @param from the color equivalent to palette index 0x00
     * @param to the color approached towards palette index 0xFF
     * @param size not used; the palette always has 256 entries
     * @return the palette
     */
    private static int[] buildTintTable(int from, int to, int size) {
        // Weights step from 1000 down by 3, so entry 255 is (from*235 + to*765)/1000 and never
        // fully reaches 'to'; e.g. a channel going from 0 to 255 ends at 195. Only the RGB bytes
        // are used; the alpha of both colours is dropped.
        int fromR, fromG, fromB, toR, toG, toB, r, g, b;
        fromR = (from >> 16) & 0xFF;
        fromG = (from >> 8) & 0xFF;
        fromB = from & 0xFF;
        toR = (to >> 16) & 0xFF;
        toG = (to >> 8) & 0xFF;
        toB = to & 0xFF;
        int [] palette = new int[256];

        int ii= 1000;
        for (int i = 0; i < 256; i++) {
            r = (fromR * ii + toR * (1000 - ii)) / 1000;
            g = (fromG * ii + toG * (1000 - ii)) / 1000;
            b = (fromB * ii + toB * (1000 - ii)) / 1000;
            palette[i] = 
                ((r << 16) & 0xFF0000) |
                ((g << 8) & 0xFF00) | (b & 0xFF);
            ii -= 3;
        }
        return palette;
    }    
}
