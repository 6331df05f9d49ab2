/*
 * Draws progress bars and tiled borders from PNG resources that are recolored with palette colors
 * from DisplayHolder. Each recolored image is stored in a static array that uses the same index as
 * RESOURCE_PATHS. getCachedImage creates that array lazily. The two loaders map each pixel's low
 * byte through a 256-entry color gradient and keep the pixel's alpha. The border methods draw a
 * side image at the left, a mirrored copy at the right, and tile a span image between them.
 * clearCache drops every image, so the next draw reloads them with the current colors.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draw and tile border images over a given area.
 *
 */
public final class BorderRenderer {

    /***************************************************************************
     *
     * image resources and their cache
     *
     */
    private static final String[] RESOURCE_PATHS = {
        "/border_side_12x60.png",
        "/border_block_20x60.png",
        "/border_side_12x32.png",
        "/border_block_20x32.png",
        "/progress_fg.png",
        "/progress_bg.png",
        "/selector_border_side_25x50.png",
        "/selector_border_block_20x50.png",
        "/thumb_border.png",
    };

    /**
     * Entries are null until their resource is loaded, and the whole array is null until the first
     * lookup or after clearCache.
     */
    private static Image[] cachedImages;

    public final static void clearCache() {
        // The next lookup reallocates the array and recolors each image again, which picks up
        // palette changes.
        cachedImages = null;
    }

    /**
     * Draw a progress bar, the progress is given in percent.
     *
     * @param g where to draw
     * @param x1 position
     * @param y1 position
     * @param maxWidth how wide to draw
     * @param progress percent drawn (0-100)
     */
    public final static void drawProgressBar(Graphics g, int x1, int y1,
            int maxWidth, int progress) {

        Image hBlockImage = loadBlendedImage(4);
        Image hBgBlockImage = loadBlendedImage(5);

        // The filled width is truncated by integer division; maxWidth 150 at 37 percent gives 55.
        int tw = maxWidth * progress / 100;
        int blockWidth = hBgBlockImage.getWidth();
        int rest = tw;
        // Only the top 5 pixel rows of each image are drawn.
        int ly = 5;
        while (rest > 0) {
            // The last piece is clipped to what remains; with 20-pixel blocks and 55 pixels the
            // pieces are 20, 20 and 15.
            if (blockWidth > rest) blockWidth = rest;
            g.drawRegion(hBlockImage, 0, 0, blockWidth, ly, Sprite.TRANS_NONE, x1, y1, Graphics.LEFT | Graphics.TOP);
            rest -= blockWidth;
            x1 += blockWidth;
        }

        blockWidth = hBlockImage.getWidth();
        // The unfilled part continues from the x1 where the filled part stopped, so the two parts
        // meet without a gap.
        rest = maxWidth - tw;

        while (rest > 0) {
            if (blockWidth > rest) blockWidth = rest;
            g.drawRegion(hBgBlockImage, 0, 0, blockWidth, ly, Sprite.TRANS_NONE, x1, y1, Graphics.LEFT | Graphics.TOP);
            rest -= blockWidth;
            x1 += blockWidth;
        }
    }

    public final static void drawFrameBorder(Graphics g, int x1, int y1, int rows, int width) {
        int rest;
        // A rows value of 1 uses resources 2 and 3; a value of 2 uses resources 0 and 1.
        if (rows < 1 || rows > 2) {
            throw new IllegalArgumentException("Invalid number of rows: " + rows);
        }

        Image backsideStartImage = rows == 1 ? loadShadedImage(2) : loadShadedImage(0);
        Image backsideSpanImage = rows == 1 ? loadShadedImage(3) : loadShadedImage(1);

        // drawn from the origin; x1 and y1 are not used
        g.drawImage(backsideStartImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The mirrored copy is anchored by its right edge at width - 1, so it ends at the right
        // edge of the area.
        g.drawRegion(backsideStartImage, 0, 0, backsideStartImage.getWidth(), backsideStartImage.getHeight(), Sprite.TRANS_MIRROR, width - 1, 0, Graphics.RIGHT | Graphics.TOP);

        // This is the width left for the span; for width 100 and a 12-pixel side it is 76, tiled
        // as 20, 20, 20 and 16. If width is less than twice the side width, nothing is tiled.
        rest = width - (backsideStartImage.getWidth() << 1);

        int blockWidth = backsideSpanImage.getWidth();
        int dx = backsideStartImage.getWidth();

        // tile the span image between the two side images
        while (rest > 0) {
            int w = rest > blockWidth ? blockWidth : rest;
            g.drawRegion(backsideSpanImage, 0, 0, w, backsideSpanImage.getHeight(),
                    Sprite.TRANS_NONE, dx, 0, Graphics.LEFT | Graphics.TOP);
            // Every tile but the last is full width, so stepping by the full width leaves no gaps.
            dx += backsideSpanImage.getWidth();
            rest -= w;
        }
    }

    public final static Image getThumbBorder() {
        Image src = getCachedImage(8);

        if (src == null) {
            try {
                src = Image.createImage(RESOURCE_PATHS[8]);
                int iw = src.getWidth();
                int ih = src.getHeight();
                // The alpha bits are masked off so that each pixel keeps its own alpha below.
                int targetColor = DisplayHolder.getColor(1) & 0xFFFFFF;

                int[] rgb = new int[iw * ih];

                src.getRGB(rgb, 0, iw, 0, 0, iw, ih);

                for (int i = 0; i < rgb.length; i++) {
                    // Every pixel takes the single palette color, so only the image's shape and
                    // transparency remain.
                    rgb[i] = targetColor | (rgb[i] & 0xFF000000);
                }

                src = Image.createRGBImage(rgb, iw, ih, true);

            } catch (IOException ioex) {
                // A load failure caches nothing, so the next call tries again.
                return null;
            }

            // The array already exists because getCachedImage created it above.
            cachedImages[8] = src;

        }

        return src;
    }

    public final static void drawSelectorBorder(Graphics g, int x1, int y1, int width) {

        // Uses the same layout as drawFrameBorder, with the selector resources 6 and 7.
        Image backsideStartImage = loadShadedImage(6);
        Image backsideSpanImage = loadShadedImage(7);
        int rest;

        // drawn from the origin; x1 and y1 are not used
        g.drawImage(backsideStartImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(backsideStartImage, 0, 0, backsideStartImage.getWidth(), backsideStartImage.getHeight(), Sprite.TRANS_MIRROR, width - 1, 0, Graphics.RIGHT | Graphics.TOP);

        rest = width - (backsideStartImage.getWidth() << 1);

        int blockWidth = backsideSpanImage.getWidth();
        int dx = backsideStartImage.getWidth();

        // tile the span image between the two side images
        while (rest > 0) {
            int w = rest > blockWidth ? blockWidth : rest;
            g.drawRegion(backsideSpanImage, 0, 0, w, backsideSpanImage.getHeight(),
                    Sprite.TRANS_NONE, dx, 0, Graphics.LEFT | Graphics.TOP);
            dx += backsideSpanImage.getWidth();
            rest -= w;
        }
    }

    private final static Image getCachedImage(int ndx) {

        if (cachedImages == null) {
            cachedImages = new Image[RESOURCE_PATHS.length];
        }
        return cachedImages[ndx];
    }
    private final static Image loadBlendedImage(int ndx) {
        Image colored = getCachedImage(ndx);

        if (colored == null) {
            try {
                Image src = Image.createImage(RESOURCE_PATHS[ndx]);

                int iw = src.getWidth(), ih = src.getHeight();
                // In the gradient, low byte 0 maps to palette color 3 and low byte 255 maps toward
                // palette color 2.
                int c1 = DisplayHolder.getColor(2);
                int c2 = DisplayHolder.getColor(3);
                int c3 = 0;

                int[] rgb = new int[iw * ih];
                int[] lut = blendColors(c2, c1, 256);

                src.getRGB(rgb, 0, iw, 0, 0, iw, ih);

                for (int i = 0; i < rgb.length; i++) {
                    // Only the low 8 bits, the blue channel, select the gradient entry; the source
                    // alpha is kept as it is.
                    int c = (rgb[i] & 0xFF);
                    c3 = rgb[i] & 0xFF000000;
                    rgb[i] = c3 | (lut[c] & 0xFFFFFF);
                }

                colored = Image.createRGBImage(rgb, iw, ih, true);

            } catch (IOException ioex) {
                return null;
            }
            cachedImages[ndx] = colored;
        }

        return colored;
    }

    private final static Image loadShadedImage(int ndx) {

        if (cachedImages == null) {
            cachedImages = new Image[RESOURCE_PATHS.length];
        }

        Image colored = cachedImages[ndx];

        if (colored == null) {
            try {
                Image src = Image.createImage(RESOURCE_PATHS[ndx]);

                int iw = src.getWidth(), ih = src.getHeight();
                int c1 = DisplayHolder.getColor(2);
                int c2 = DisplayHolder.getColor(0);
                int c3 = 0;

                int[] rgb = new int[iw * ih];
                // Here low byte 0 maps to palette color 2 and higher values move toward palette
                // color 0.
                int[] lut = blendColors(c1, c2, 256);

                src.getRGB(rgb, 0, iw, 0, 0, iw, ih);

                for (int i = 0; i < rgb.length; i++) {
                    int c = (rgb[i] & 0xFF);
                    c3 = rgb[i] & 0xFF000000;
                    rgb[i] = c3 | (lut[c] & 0xFFFFFF);
                }

                colored = Image.createRGBImage(rgb, iw, ih, true);

            } catch (IOException ioex) {
                return null;
            }

            cachedImages[ndx] = colored;
        }

        return colored;
    }

    private static int[] blendColors(int c1, int c2, int steps) {

        int r1 = (c1 >> 16) & 0xFF;
        int g1 = (c1 >> 8) & 0xFF;
        int b1 = (c1 >> 0) & 0xFF;

        int r2 = (c2 >> 16) & 0xFF;
        int g2 = (c2 >> 8) & 0xFF;
        int b2 = (c2 >> 0) & 0xFF;

        int[] rgb = new int[256];
        // The weight of c1 is 1000 - 3i, falling from 1000 to 235 at i = 255, so the last entry is
        // still 23.5 percent c1. For a red channel of 255 against 0, entries 0, 100 and 255 are
        // 255, 178 and 59.
        int v1 = 1000;

        for (int i = 0; i < 256; i++) {
            int r = (r1 * v1 + r2 * (1000 - v1)) / 1000;
            int g = (g1 * v1 + g2 * (1000 - v1)) / 1000;
            int b = (b1 * v1 + b2 * (1000 - v1)) / 1000;
            // The masks keep each channel in its own byte of the packed RGB value.
            rgb[i] = ((r << 16) & 0xFF0000) | ((g << 8) & 0xFF00) | (b & 0xFF);
            v1 -= 3;
        }

        return rgb;
    }
}
