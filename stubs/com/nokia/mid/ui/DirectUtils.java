/*
 * Stand-in for the phone's Nokia UI DirectUtils. createImage returns a mutable image filled with
 * the RGB part of the colour (MIDP mutable images are opaque, so alpha is lost).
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
        g.setColor(argb & 0x00FFFFFF);
        g.fillRect(0, 0, width, height);
        return img;
    }
}
