/*
 * Full-screen canvas that draws one bundled image at its top-left corner. The image loads at
 * construction or later through loadImage; a failed load is logged and leaves the canvas blank.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full screen canvas showing only the splash screen image.
 */
public final class SplashScreen extends Canvas {
	
	private Image splashImage;
	
	public SplashScreen() {
		this(true);
	}
	
	public SplashScreen(boolean loadImage) {
		setFullScreenMode(true);
		if (loadImage) loadImage();
	}
	
	public final void loadImage() {
		try {
			splashImage = Image.createImage("/splash.jpg");
		} catch (Exception e) {
			Log.error("[SplashScreen] error loading img: " + e);
			splashImage = null;
		}
		// Repaints on success and on failure, so a failed load clears any earlier image.
		repaint();
	}

	protected final void paint(Graphics graphics) {
		if (splashImage != null)
			graphics.drawImage(splashImage, 0, 0, Graphics.TOP|Graphics.LEFT);
	}
}
