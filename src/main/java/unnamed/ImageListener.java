package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Interface for receiving an image.
 */

public interface ImageListener {
    /**
     * This is the single callback through which an implementation receives an image.
     */
    void onImage( final Image image );
}
