/*
 * Stand-in for the phone's Nokia UI DirectUtils. createImage returns a mutable image filled with
 * the colour. MIDP mutable images are opaque, so a fully transparent colour (alpha 0) is drawn
 * as the white of the screen behind it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static Image createImage(int width, int height, int argb) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor((argb >>> 24) == 0 ? 0xFFFFFF : argb & 0x00FFFFFF);
        g.fillRect(0, 0, width, height);
        return img;
    }
}
