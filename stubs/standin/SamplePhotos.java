/*
 * Stand-in for the photos a phone holds: writes a few small JPEG files into a folder of the
 * emulator's JSR-75 file system, so the file browser has something to show and upload.
 * Usage: java standin.SamplePhotos <folder> [count]
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

public class SamplePhotos {
    public static void write(File dir, int count) throws IOException {
        dir.mkdirs();
        for (int i = 1; i <= count; i++) {
            File f = new File(dir, "photo" + i + ".jpg");
            if (f.exists())
                continue;
            int w = 320 + 160 * (i % 3), h = 240 + 120 * (i % 3);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setPaint(new java.awt.GradientPaint(0, 0, Color.getHSBColor(i / 7f, 0.6f, 0.9f), w, h, Color.DARK_GRAY));
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.drawString("photo " + i, 10, 20);
            g.dispose();
            ImageIO.write(img, "jpeg", f);
        }
    }

    public static void main(String[] args) throws IOException {
        write(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 3);
    }
}
