package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Shows a progress animation on top of a ListItem.
 */
public final class ProgressAnimation implements Runnable {
	/**
	 * Cache <code>Image[]</code>s of loaded progress animations, keyed by the
	 * <code>Strings</code> of their path.
	 */
	private final static Hashtable cache = new Hashtable();
	
	/**
	 * Loaded animation frames.
	 */
	private Image[] frames;
	
	/**
	 * Item that can display an overlay icon.
	 */
	private ListItem target;

	/**
	 * Flag set to <em>true</em> to terminate the animation.
	 */ 
	private boolean stopped;
	
	/**
	 * Creates a progress animation that is shown on top of the specified
	 * target ListItem.
	 * 
	 * @param target item on top of which the animation is shown 
	 * @param path path to the progress icons, without the number of the frame and
	 *   the file extension
	 */
	public ProgressAnimation(ListItem target, String path) {
		this.target = target;
		this.frames = loadFrames(path);
		this.stopped = false;

		new Thread(this).start();
	}
	
	/**
	 * Stops this progress animation.
	 */
	public final void stop() {
		stopped = true;
		this.target.setOverlayIcon(null);
		this.target = null;
		this.frames = null;
	}
	
	/**
	 * Clears the cache to relieve memory stress. This ensures that new images
	 * will be loaded the next time instead of reusing the cached ones.
	 */
	public static final void clearCache() {
		cache.clear();
	}
	
	/**
	 * Loads the progress icons at the specified path, with animation
	 * frames numbered from #1 until no further frame can be loaded (e.g.
	 * <em>/progress_1.png</em>, <em>/progress_2.png</em>, ...).
	 * 
	 * @param path base path of the animation icons
	 * @return array of the loaded Image objects
	 */
	private static final Image[] loadFrames(String path) {
		Image[] seq = (Image[])cache.get(path);
		if (seq == null) {
			Vector frames = new Vector();
			int frameNum = 1;
	
			try {
				for (;;) {
					frames.addElement(Image.createImage(path + Integer.toString(frameNum++) + ".png"));
				}
			} catch (IOException exc) {
			}
			
			seq = new Image[frames.size()];
			frames.copyInto(seq);
			cache.put(path, seq);
		}

		return seq;
	}

	/**
	 * Loops through the progress animation images and assigns each of them in
	 * turn to the target item for 60 milliseconds. The animation is exited if
	 * <code>stopped</code> is set to <em>true</em>.
	 */
	public final void run() {
		Image[] frames = this.frames;
		ListItem target = this.target;

		// avoid looping through the animation if there are no frames to show
		if (frames == null || frames.length == 0)
			return;

		int len = frames.length;
		int frame = 0;
		while (!stopped) {
			target.setOverlayIcon(frames[frame++]);
			if (frame >= len)
				frame = 0;
			
			// wait for a while before the next frame is shown
			try {
				Thread.sleep(60);
			} catch (InterruptedException exc) {
			}
		}
	}

}
