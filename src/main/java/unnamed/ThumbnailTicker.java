/*
 * A lazily created single instance that starts a Timer as soon as it is built, running an
 * AnimatedBarTask every 100 ms. stop cancels the timer and clears the instance, so the next
 * getInstance builds a fresh ticker with a new timer.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public final class ThumbnailTicker extends HighlightTool {

    private Timer timer;
    
    private static ThumbnailTicker instance = null;
    
    public static ThumbnailTicker getInstance(ImageItem loadingMask, Image dots,
        int iconWidth, int iconHeight) {
        // The arguments are used only when no ticker exists; later calls return the running one
        // unchanged.
        if (instance==null) {
            instance = new ThumbnailTicker(loadingMask, dots, iconWidth, iconHeight);
        }
        return instance;
    }
    
    private ThumbnailTicker(ImageItem loadingMask, Image dots,
    int iconWidth, int iconHeight) {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new AnimatedBarTask(this, loadingMask, dots,
                    iconWidth, iconHeight), 0, 100);
        }
    }

    public final void stop(boolean redrawMenuItem) {
        timer.cancel();
        timer = null;
        instance = null;
    }
}
