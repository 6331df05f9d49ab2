package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen splash image.
 */
public final class SplashCanvas extends Canvas {
	private Image splash;

	/**
	 * Default Constructor. Constructs and loads a new splash screen image.
	 */
	public SplashCanvas() {
		this(true);
	}

	/**
	 * @param load
	 *            <code>true</code> to load the splash screen image immediately;
	 *            <code>false</code> to load it later with loadSplash().
	 */
	public SplashCanvas(boolean load) {
		// Both constructors set full-screen mode before any image is loaded.
		setFullScreenMode(true);

		if (load) {
			loadSplash();
		}
	}

	/**
	 * Loads the splash image.
	 */
	public final void loadSplash() {
		try {
			// On any failure splash stays null, and paint() draws nothing.
			splash = Image.createImage("/splash.jpg");
		} catch (Exception e) {
			Log.error("[SplashScreen] error loading " + "img: " + e);
			splash = null;
		}

		// The canvas repaints after a failed load as well as after a successful one.
		repaint();
	}

	/**
	 * Paint the splash image.
	 * 
	 * @param g
	 *            Graphics object to render ourselves to the screen with.
	 */
	protected final void paint(Graphics g) {
		if (splash != null) {
			// The image is drawn unscaled at the top-left, with no background fill.
			g.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

} // end public final class SplashCanvas
